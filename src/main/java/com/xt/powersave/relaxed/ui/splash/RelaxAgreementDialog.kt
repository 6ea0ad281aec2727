/*
 * Shows a consent dialog that asks the user to accept the privacy policy and the user service
 * agreement. showAgreementDialog builds the dialog for an activity, stores the callback and owner
 * activity, then shows it, after which onCreate sizes the window and fills in the text. Two
 * clickable spans in the message each log an analytics event and open the matching page through
 * Helper. Agree calls onAgree and dismisses the dialog. Touching outside does not close it, and
 * back finishes the owner activity instead.
 */
package com.xt.powersave.relaxed.ui.splash

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.web.RelaxWebHelper
import com.xt.powersave.relaxed.util.RelaxSpanUtils

class RelaxAgreementDialog: Dialog{

    private var mCallBack: AgreementCallBack? = null

    fun setCallBack(callBack: AgreementCallBack?){
        this.mCallBack = callBack
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.zh_app_splash_dialog_agreement)
        setCanceledOnTouchOutside(false)
        // A transparent window background lets the layout's own background show, and the window is
        // stretched to full width while its height follows the content.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        initView()
    }

    private fun initView(){

        findViewById<TextView>(R.id.tv_title).text = "欢迎使用" + context.getString(R.string.app_name)

        findViewById<TextView>(R.id.tv_agreement).also {
            // Clearing the highlight color stops a tapped span from leaving a colored selection
            // box behind.
            it.highlightColor = Color.TRANSPARENT
        }
        // The message is built in order: intro text, privacy link, "和", agreement link, closing
        // text.
        RelaxSpanUtils.with(findViewById(R.id.tv_agreement))
            .append("我们非常重视对个人信息的保护，在您使用我们产品前，请仔细阅读")
            .append("《隐私政策》").setForegroundColor(Color.parseColor("#48C9E6")).setClickSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    MobclickAgent.onEvent(context, "ysxy")
                    Helper.showPrivacy(context)
                }
                // The color is set again after super because ClickableSpan's default draw state
                // replaces the text color with the link color.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#48C9E6")
                    ds.isUnderlineText = true
                }
            }).append("和").append("《用户服务协议》").setForegroundColor(Color.parseColor("#48C9E6")).setClickSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    MobclickAgent.onEvent(context, "xhys")
                    Helper.showAgreement(context)
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#48C9E6")
                    ds.isUnderlineText = true
                }
            })
            .append("全部条款。点击\"同意\"视为您已同意上述协议的全部内容。")
            .create()


        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // A callback must be set before the buttons are tapped, and the dialog stays open
                // after onDisagree.
                mCallBack!!.onDisagree()
            }
        })

        findViewById<TextView>(R.id.tv_agree).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                mCallBack!!.onAgree()
                dismiss()
            }
        })
    }

    /**
     * Returns true for every key, so all key presses are consumed here. Back finishes the owner
     * activity only when one was set, as showAgreementDialog does.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && ownerActivity != null){
            ownerActivity!!.finish()
        }
        return true
    }

    companion object{

        /**
         * A null activity means no dialog is created and nothing is shown.
         */
        fun showAgreementDialog(activity: Activity?, back: AgreementCallBack?){
            var agreementDialog = activity?.let {
                RelaxAgreementDialog(it)
            }

            if (agreementDialog != null) {
                agreementDialog.setCallBack(back)
                // The owner activity must be set for the back key handling in onKeyDown to work.
                agreementDialog.setOwnerActivity(activity!!)
                agreementDialog.show()
            }
        }
    }

    /**
     * Both pages open through RelaxWebHelper with a page key, a title and the same final argument
     * of 1.
     */
    object Helper{
        fun showAgreement(context: Context){
            RelaxWebHelper.showAgreementPage(context, "user_agreement", "用户协议", 1)
        }

        fun showPrivacy(context: Context){
            RelaxWebHelper.showAgreementPage(context, "privacy_agreement", "隐私协议", 1)
        }
    }

    /**
     * Implemented by the caller to learn which button the user pressed.
     */
    interface AgreementCallBack{
        fun onDisagree()
        fun onAgree()
    }


}
