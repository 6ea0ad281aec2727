/*
 * Runs a feedback form: the user picks a category, types feedback text and an 11-digit phone
 * number, and taps submit. The submit handler checks both fields, packs them into a
 * RelaxFeedbackBean and hands it to RelaxFeedbackViewModel.submitFeedback. The result string
 * arrives through observeData, which toasts it and closes the screen. feedbackType is written by
 * the radio listener and read at submit time. The casts of mViewModel to RelaxFeedbackViewModel
 * rely on createViewModel returning that subtype.
 */
package com.xt.powersave.relaxed.ui.mine

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.bean.RelaxFeedbackBean
import com.xt.powersave.relaxed.check.PhoneChecker
import com.xt.powersave.relaxed.ui.base.BaseRelaxVMActivity
import com.xt.powersave.relaxed.util.DeviceUtils
import com.xt.powersave.relaxed.util.StringUtil
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.ToastUtil
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxFeedbackViewModel
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

@Suppress("DEPRECATION")
class RelaxFeedbackActivity : BaseRelaxVMActivity<RelaxBaseViewModel>() {

    /**
     * Category code sent as is in the bean: 1, 2, 3 or 99, per the radio branches below. It starts
     * at 1, the rb_jy value, so a submit without touching the radio group still sends 1.
     */
    var feedbackType: Int = 1
    /**
     * Created on the first showKfDialog call and reused after that.
     */
    private var kfDialog: Dialog? = null

    override fun getLayoutId() = R.layout.zh_activity_feedback

    override fun initData(savedInstanceState: Bundle?) {
        // Adds top padding to rl_top so its content clears the now transparent status bar.
        StatusBarUtil.setPaddingSmart(this, findViewById<ConstraintLayout>(R.id.rl_top))
        StatusBarUtil.setTransparent(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The watcher only warns and does not cut the text. It measures the whole field on every
        // change, so each edit that leaves 200 or more characters toasts again. Going from 200 to
        // 199 characters does not toast.
        findViewById<EditText>(R.id.et_idea).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val content = findViewById<EditText>(R.id.et_idea).text
                if (content.length >= 200){
                    ToastUtil.show("已达到最大输入限制")
                }
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        // Each branch stores the category code and colours the checked button 383838, with the
        // other three in 888888. An id not listed leaves both the code and the colours unchanged.
        findViewById<RadioGroup>(R.id.rg_feedback).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_jy -> {
                    feedbackType = 1
                    findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.color_383838))
                    findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.color_888888))
                }
                R.id.rb_ts -> {
                    feedbackType = 2
                    findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.color_383838))
                    findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.color_888888))
                }
                R.id.rb_gz -> {
                    feedbackType = 3
                    findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.color_383838))
                    findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.color_888888))
                }
                R.id.rb_qt -> {
                    feedbackType = 99
                    findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.color_888888))
                    findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.color_383838))
                }
            }
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_commit).setOnClickListener {

            // The phone is checked first, on the untrimmed text, and it must be exactly 11
            // characters and pass PhoneChecker. For example, 10 digits fails the length test
            // before PhoneChecker is called.
            if (findViewById<EditText>(R.id.et_phone).text.toString().length != 11
                || !PhoneChecker.isValid(findViewById<EditText>(R.id.et_phone).text.toString())) {
                ToastUtil.show("请输入正确的手机号码")
                return@setOnClickListener
            }

            // Trimming drops every char up to a space, control characters included. So feedback
            // made only of spaces or newlines counts as blank and gets this message.
            if ( StringUtil.isBlank(findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' }) ||
                StringUtil.isBlank(findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' }) ||
                findViewById<EditText>(R.id.et_phone).text.toString().length != 11
            ) {
                ToastUtil.show("反馈内容或者联系人不能为空")
            } else {
                // App source is a fixed tag. Content and contact are the trimmed field values, and
                // the type is whatever the radio group last set.
                var bean = RelaxFeedbackBean()
                bean.setAppSource("qssdgj")
                bean.setAppVersion(AppVersionUtil.getVersionName())
                bean.setDeviceId(DeviceUtils.getDeviceId())
                bean.setContent(findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' })
                bean.setContactInformation(findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' })
                bean.setFeedbackType(feedbackType)
                (mViewModel as RelaxFeedbackViewModel).submitFeedback(bean)
            }
        }
        findViewById<TextView>(R.id.tv_lxkf).setOnClickListener {
            showKfDialog()
        }
    }

    /**
     * Reuses the single dialog. setContentView runs on each call, so the close and copy listeners
     * are attached again to the freshly set views.
     */
    private fun showKfDialog() {
        if (kfDialog == null) {
            kfDialog = Dialog(this,R.style.DialogTheme2)
        }
        kfDialog!!.setContentView(R.layout.zh_dialog_kf)
        kfDialog!!.findViewById<View>(R.id.iv_fock).setOnClickListener{
            kfDialog!!.dismiss()
        }

        kfDialog!!.findViewById<View>(R.id.tv_copy).setOnClickListener{
            // 使用原生的复制进行处理
            val clip = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Puts a fixed text on the clipboard under the label "Label".
            val clipData = ClipData.newPlainText("Label", "123456789")
            // Kotlin property syntax for ClipboardManager.setPrimaryClip. It replaces whatever the
            // clipboard held.
            clip.primaryClip = clipData
            // Uses the application context, so the toast does not hold a reference to this
            // activity.
            Toast.makeText(application, "复制成功", Toast.LENGTH_SHORT).show()
        }
        // A tap outside the dialog dismisses it too, the same as the close icon.
        kfDialog!!.setCanceledOnTouchOutside(true)
        kfDialog!!.show()

    }

    /**
     * Resolves the ViewModel through Koin. The declared base type is what the base activity stores
     * in mViewModel.
     */
    override fun createViewModel(): RelaxBaseViewModel {
        return obtainViewModel()
    }

    /**
     * getViewModel infers RelaxFeedbackViewModel from the return type, and it is scoped to this
     * activity.
     */
    fun obtainViewModel(): RelaxFeedbackViewModel {
        return  getViewModel()
    }

    override fun initView() {
    }

    /**
     * Every emitted result string, whatever it says, is toasted and then finishes the activity.
     * The observer is bound to this activity's lifecycle, so nothing is delivered after it is
     * destroyed.
     */
    override fun observeData() {
        (mViewModel as RelaxFeedbackViewModel).getSubmitResult().observe(this, Observer<String> {
            ToastUtil.show(it)
            finish()
        })
    }

}
