/*
 * Turns a photo passed in by intent into a translated image and lets the user compare it with the
 * original, save it, or retake it. startTranslation compresses the first photo with Luban, fetches
 * an access token on a background coroutine, and hands a multipart request to the view model. The
 * view model's translationResult LiveData delivers the translated image as Base64 text, and
 * observeData decodes it into translatedBitmap. Saving and image toggling both need pasteImg and
 * translatedBitmap to be set, and the failure observer clears both. Changing the language pair or
 * returning with a replacement photo runs startTranslation again.
 */
package com.xt.powersave.relaxed.ui.translation

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.apix.RelaxApiClientBuilder
import com.xt.powersave.relaxed.ui.base.BaseRelaxVMActivity
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.util.ToastUtil
import com.xt.powersave.relaxed.vm.RelaxTranslationViewModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.koin.androidx.viewmodel.ext.android.getViewModel

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class SafeTranslationActivity : BaseRelaxVMActivity<RelaxTranslationViewModel>() {
    override fun createViewModel(): RelaxTranslationViewModel = getViewModel()

    /**
     * Base64 text of the translated image from translationResult; the failure path empties it, and
     * together with translatedBitmap it gates saving and toggling.
     */
    private var pasteImg: String? = null
    /**
     * Decoded from pasteImg; null until a result arrives and set back to null on failure.
     */
    private var translatedBitmap: Bitmap? = null
    /**
     * Album from the "photos" extra; only element 0 is shown, compressed and replaced by
     * onActivityResult.
     */
    private var photoAlbum: SGPhotoAlbumBean? = null
    private var translationDialog: TranslationDialog? = null
    /**
     * Timer that hides the switch hint; disposed before a new one starts, on each toggle, and in
     * onDestroy.
     */
    private var disposable: Disposable? = null
    /**
     * Most recently launched translation coroutine; onDestroy cancels it.
     */
    private var translationJob: Job? = null
    private var backDialog: CommonTipDialog? = null
    private var noTextDialog: CommonTipDialog? = null
    private var contentType: Int = 0

    /**
     * Written by the toggle handler and by showModeHint, so both always agree on which image is
     * showing.
     */
    private var displayMode = 1 // 1=显示译图, 0=显示原图

    // 默认翻译语种
    private var fromLang = "auto"
    private var toLang = "en"

    // 默认中文显示
    private var fromText = "自动检测"
    private var toText = "英语"
    private var isSaved = false




    /**
     * Reads the language pair and album from the intent, shows the first photo, starts
     * translating, then wires the retake, save, toggle and language-picker controls.
     */
    override fun initData(bundle: Bundle?) {
        //上下文以及需要设置padding的layout
        StatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
             showExitDialog()
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            showExitDialog()
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            showExitDialog()
        }

        intent?.let {
            photoAlbum = it.getParcelableExtra("photos")
            contentType = it.getIntExtra("contentType", 0)
            fromLang = it.getStringExtra("from").toString()
            toLang = it.getStringExtra("to").toString()
            fromText = it.getStringExtra("fromTxt").toString()
            toText = it.getStringExtra("toTxt").toString()
            findViewById<TextView>(R.id.tv_form).text = fromText
            findViewById<TextView>(R.id.tv_to).text = toText
        }
        // Translation only starts when an album arrived, and it needs at least one photo in it.
        photoAlbum?.let {
            Glide.with(this).load(it.photos!![0]).into(findViewById<ImageView>(R.id.iv_translation_content))
            //开始翻译
            startTranslation()
        }

        // The retake prompt reuses backDialog, so its title and text are reset after show, because
        // showExitDialog fills the same instance with different text.
        ActionHost.bind(findViewById<TextView>(R.id.tv_agin_shoot), object : ActionHost.ActionCallback {
            override fun onAction() {
                if (backDialog == null) {
                    backDialog = CommonTipDialog(this@SafeTranslationActivity, "重拍替换", "重拍替换将删除当前图片，确定重拍吗？")
                }
                backDialog?.setConfirmListener(object : CommonTipDialog.TipConfirmListener {

                    override fun onConfirm() {
                        finish()
                    }
                })
                backDialog?.show()
                backDialog?.setTitle("重拍替换")
                backDialog?.setContent("重拍替换将删除当前图片，确定重拍吗？")
            }
        })
        // Saving needs a decoded translation; without one the no-text dialog appears instead.
        ActionHost.bind(findViewById<TextView>(R.id.tv_save), object : ActionHost.ActionCallback {
            override fun onAction() {
                if (pasteImg.isNullOrEmpty() || translatedBitmap == null) {
                    showNoTextDialog()
                } else {
                    if (!isSaved) {
                        savePicture()
                    }
                }
            }
        })
        // 图片点击切换
        ActionHost.bind(findViewById<ImageView>(R.id.iv_translation_content), object : ActionHost.ActionCallback {
            // Does nothing until a translation exists. Mode 1 reloads the original through Glide
            // and switches to 0; mode 0 puts the decoded bitmap back and switches to 1. The hint
            // is then shown again for the new mode, which restarts its timer.
            override fun onAction() {
                if (pasteImg.isNullOrEmpty() || translatedBitmap == null) return
                if (displayMode == 1) {
                    photoAlbum?.let {
                        Glide.with(this@SafeTranslationActivity).load(it.photos!![0]).into(findViewById<ImageView>(R.id.iv_translation_content))
                    }
                    displayMode = 0
                } else {
                    findViewById<ImageView>(R.id.iv_translation_content).setImageBitmap(translatedBitmap)
                    displayMode = 1
                }
                disposable?.dispose()
                showModeHint(displayMode)
            }
        })

        // The picker dialog is built once with the view model, but its listener is set again on
        // every open. A selection updates the codes and labels, then retranslates with the new
        // pair.
        ActionHost.bind(findViewById<RelativeLayout>(R.id.ly_translation), object : ActionHost.ActionCallback {
            override fun onAction() {
                if (translationDialog==null){
                    translationDialog = TranslationDialog(this@SafeTranslationActivity,mViewModel)
                }
                translationDialog?.showDialog(supportFragmentManager)
                translationDialog?.setListener(object : TranslationDialog.OnTranslationSelectedListener {

                    override fun onSelected(
                        mfrom: String,
                        mto: String,
                        mfromTxt: String,
                        mtoTxt: String
                    ) {
                        fromLang=mfrom
                        toLang=mto
                        fromText=mfromTxt
                        toText=mtoTxt
                        findViewById<TextView>(R.id.tv_form).text=fromText
                        findViewById<TextView>(R.id.tv_to).text=toText
                        startTranslation()
                    }
                })
            }
        })



    }

    private fun savePicture() {
        saveToGallery()
    }

    /**
     * Writes the bitmap to a file named after the current time in milliseconds. Only if that write
     * succeeds is the file registered in MediaStore by path and MIME type and announced to the
     * media scanner.
     */
    private fun saveToGallery() {
        val photoFile = PhotoFileUtil.createFile(this, "${System.currentTimeMillis()}.jpg")
        if (saveBitmap(translatedBitmap!!, photoFile)) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATA, photoFile.absolutePath)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + photoFile.absolutePath)
                )
            );
        }
        // The result and finish happen whether or not saveBitmap succeeded.
        setResult(999, Intent())
        finish()
    }

    /**
     * Sets the hint text for the given mode (it names the image a tap will switch to) and makes
     * the hint visible.
     */
    private fun showModeHint(mode: Int) {
        displayMode = mode
        findViewById<TextView>(R.id.tv_qh).visibility = View.VISIBLE
        if (displayMode == 1) {
            findViewById<TextView>(R.id.tv_qh).text = "点击图片切换原图"
        } else {
            findViewById<TextView>(R.id.tv_qh).text = "点击图片切换译图"
        }

        // 计时结束后隐藏切换提示
        disposable?.dispose()
        // Emits 0 to 3 at 0, 1, 2 and 3 seconds and completes after the last value, so the hint
        // hides about three seconds after it appears.
        disposable = Observable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
            }
            .doOnComplete {
                findViewById<TextView>(R.id.tv_qh).visibility = View.GONE
            }
            .subscribe()
    }

    /**
     * Writes JPEG at quality 100; use closes the stream. On a missing file or an I/O error it
     * prints the stack trace and returns false.
     */
    fun saveBitmap(bm: Bitmap, file: File?): Boolean {
        try {
            FileOutputStream(file).use { fos ->
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    override fun observeData() {

        // An empty pasteImg leaves the scanning UI as it is. A non-empty one swaps in the result
        // controls, decodes the image and shows it in mode 1.
        mViewModel.translationResult.observe(this, {
            pasteImg = it.pasteImg
            if (!pasteImg.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_save).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
                findViewById<YSAutoScannerView>(R.id.scanner_view).visibility = View.GONE
                ToastUtil.show("翻译成功")

                val bytes = Base64.decode(pasteImg, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, which leaves save
                // and toggle blocked.
                translatedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                findViewById<ImageView>(R.id.iv_translation_content).setImageBitmap(translatedBitmap)
                showModeHint(1) // 默认显示译图
            }

        })


        // Clears both result fields so save and toggle stay blocked, restores the close button and
        // shows the no-text dialog, whose confirm finishes the activity.
        mViewModel.translationFailed.observe(this,{
            if(it){
                translatedBitmap = null
                pasteImg = ""
                findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
                findViewById<TextView>(R.id.tv_save).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
                showNoTextDialog()
            }
        })

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_translation
    }

    override fun initView() {
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        translationJob?.cancel()

    }

    /**
     * Hides the result controls, shows the scanner with blank text, and compresses the first
     * photo. With ignoreBy(100), Luban leaves files under 100 KB uncompressed.
     */
    private fun startTranslation() {
        findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
        findViewById<TextView>(R.id.tv_save).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        findViewById<YSAutoScannerView>(R.id.scanner_view).setText("")
        findViewById<YSAutoScannerView>(R.id.scanner_view).visibility = View.VISIBLE

        Luban.with(this)
            .load(photoAlbum!!.photos!![0])  // ← 核心压缩图片
            .ignoreBy(100)
            .setCompressListener(object : OnCompressListener {

                override fun onStart() {

                }

                // The coroutine runs on Dispatchers.Default, so failures are reported with
                // postValue rather than setValue. The request carries from, to, v and paste text
                // fields plus the compressed file under the part name "image".
                override fun onSuccess(file: File) {
                    // A token is fetched before every translation; an empty token or a failed call
                    // ends in the no-text dialog.
                    translationJob = CoroutineScope(Dispatchers.Default).launch {
                        try {
                            val tokenResp = RelaxApiClientBuilder(2).build().fetchAccessToken()
                            if (!tokenResp.access_token.isNullOrEmpty()) {
                                val map = HashMap<String, RequestBody>()
                                map["from"] = createRequestBody(fromLang)
                                map["to"] = createRequestBody(toLang)
                                map["v"] = createRequestBody("3")
                                map["paste"] = createRequestBody("1")
                                mViewModel.getTranslation(
                                    tokenResp.access_token!!,
                                    map,
                                    createFilePart(file,"image")
                                )
                            } else {
                                mViewModel.translationFailed.postValue(true)
                            }
                        } catch (e: Exception) {
                            mViewModel.translationFailed.postValue(true)
                        }
                    }
                }


                // Compression errors are only logged; translationFailed is not posted, so the
                // scanner stays as startTranslation left it.
                override fun onError(e: Throwable) {
                    Log.v("baiudorc",e.message.toString())
                }
            }).launch()

    }


    /**
     * The dialog is created once, and its confirm listener is set again after each show;
     * confirming finishes the activity.
     */
    private fun showNoTextDialog() {
        if (noTextDialog == null) {
            noTextDialog = CommonTipDialog(this,"","没有检测到您要翻译的文字，请确认拍摄文字清晰，语言方向正确",false)
        }
        noTextDialog!!.show()
        noTextDialog!!.setConfirmListener(object: CommonTipDialog.TipConfirmListener{
            override fun onConfirm() {
                finish()
            }
        })
    }

    /**
     * Each text field is sent as its own multipart/form-data body.
     */
    fun createRequestBody(obj: String): RequestBody {
        return RequestBody.create("multipart/form-data".toMediaTypeOrNull(), obj)
    }
    /**
     * Builds the part with params as the field name and the file's own name as the file name.
     */
    fun createFilePart(file: File, params: String): MultipartBody.Part {
        val fileBody = RequestBody.create("File".toMediaTypeOrNull(), file)
        return MultipartBody.Part.createFormData(params,file.name, fileBody)
    }

    /**
     * The back key goes through the same confirmation as the close and back icons.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * Title and content are set after show because backDialog is shared with the retake prompt,
     * which sets different text.
     */
    private fun showExitDialog() {
        if (backDialog == null) {
            backDialog = CommonTipDialog(this, "提示", "返回将放弃已拍摄页面，确认返回吗？")
        }
        backDialog?.setConfirmListener(object : CommonTipDialog.TipConfirmListener {

            override fun onConfirm() {
                finish()
            }
        })
        backDialog?.show()
        backDialog?.setTitle("提示")
        backDialog?.setContent("返回将放弃已拍摄页面，确认返回吗？")
    }

    /**
     * For request 600 with result 601 and at least one returned photo, replaces the current first
     * photo, reloads the view, resets and hides the hint, and translates again. Any exception,
     * including from a null photoAlbum, is swallowed by the catch.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 600 && resultCode == 601) {
                if (data != null) {
                    val albumBean: SGPhotoAlbumBean =
                        data.getParcelableExtra("photos")
                    if (albumBean.photos != null && albumBean.photos!!.size > 0) {
                        photoAlbum!!.photos!![0] = albumBean.photos!![0]
                        photoAlbum?.let {
                            Glide.with(this).load(it.photos!![0]).into(findViewById<ImageView>(R.id.iv_translation_content))
                        }
                        disposable?.dispose()
                        findViewById<TextView>(R.id.tv_qh).text = "点击图片切换原图"
                        findViewById<TextView>(R.id.tv_qh).visibility = View.GONE
                        startTranslation()

                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
