/*
 * Shows a live back-camera preview through CameraX and turns a new photo, or a set picked from the
 * album, into a launch of SafeTranslationActivity that carries the current language pair. initView
 * wires the buttons and calls initCameta, which creates the single-thread executor, registers a
 * display listener and starts the camera at once if CAMERA is already granted; otherwise the
 * shutter button asks for it through RxPermissions. startCamera binds the preview, capture and
 * analysis use cases to this fragment's lifecycle, onPause unbinds them, and onResume rebinds them
 * after a pause when permission holds. Both the capture path and the album path hand over a
 * SGPhotoAlbumBean under "photos" together with from, to, fromTxt and toTxt.
 */
package com.xt.powersave.relaxed.ui.translation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxVMFragment
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxTranslationViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.properties.Delegates
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SafeTranslationFragment : BaseRelaxVMFragment<RelaxTranslationViewModel>() {

    /**
     * Stays null until the first startCamera listener has resolved the provider; onPause unbinds
     * through it only when it is set.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Rebuilt on every startCamera; takePicture, the flash button and the display listener use it
     * only when it is non-null.
     */
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    /**
     * Created in initCameta, which initView calls, so onDestroy expects initView to have run
     * before it shuts this down.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Built by showWaringDialog on first need and reused afterwards.
     */
    private var permissionDialog: PermissionsTipDialogSafe? = null
    /**
     * Set in onPause and cleared in onResume, so the camera restarts only on a resume that follows
     * a pause; the first resume relies on initCameta instead.
     */
    private var isPauese = false
    /**
     * Created on the first tap of the language row and kept, so later taps reopen the same dialog.
     */
    internal var translationDialog: TranslationDialog? = null


    override fun createViewModel(): RelaxTranslationViewModel = getViewModel()

    override fun observeData() {

    }

    override fun initData() {
    }


    /**
     * Paths of saved captures; the shutter swaps in a new list before each capture, so a launch
     * carries only the paths saved since the last tap.
     */
    var photos: MutableList<String> = mutableListOf()
    /**
     * Language codes sent as the "from" and "to" extras; onSelected from the language dialog
     * overwrites them, and fromTxt and toTxt hold the matching display labels.
     */
    var from = "auto"
    var to = "en"
    var fromTxt = "自动检测"
    var toTxt: String = "英语"
    /**
     * Camera permission goes to checkAndRequestPermission; the two storage permissions are
     * requested together in checkAndRequestStoragePermission.
     */
    val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    override fun initView() {
        val act = requireActivity()

        StatusBarUtil.setPaddingSmart(act, requireView().findViewById(R.id.ly_top_title))

        requireView().findViewById<ImageView>(R.id.iv_back).visibility = View.GONE

        // Runs after the view exists, because initCameta reads the preview view through
        // requireView.
        initCameta()

        //初始化显示隐藏相机内部网格线
        requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected = false
        // The icon's selected flag is the grid state: when it is selected the tap hides the grid,
        // otherwise it shows it, and the flag flips last. Starting from false, the first tap shows
        // the grid with the ic_camera_grid icon and leaves the flag true.
        requireView().findViewById<ImageView>(R.id.iv_cameta_gril).setOnClickListener {
            if (requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected) {
                requireView().findViewById<ImageView>(R.id.iv_cameta_gril).setImageResource(R.mipmap.ic_camera_gril_close)
                requireView().findViewById<GridView>(R.id.gridview).visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_cameta_gril).setImageResource(R.mipmap.ic_camera_grid)
                requireView().findViewById<GridView>(R.id.gridview).visibility = View.VISIBLE
            }
            requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected = !requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected
        }
        //闪光灯
        requireView().findViewById<ImageView>(R.id.iv_cameta_light).setOnClickListener {
            // Each tap flips between off and on; any other stored mode goes to off.
            if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                flashMode = ImageCapture.FLASH_MODE_ON
            } else {
                flashMode = ImageCapture.FLASH_MODE_OFF
            }
            // Before the camera is bound this does nothing, but startCamera passes flashMode to
            // the builder, so the choice still applies once the camera binds.
            imageCapture?.flashMode = flashMode
        }


        //拍照按钮
        ActionHost.bind(requireView().findViewById<TextView>(R.id.album_button), object : ActionHost.ActionCallback {
            // Storage permission comes first; once it is granted the album opens under request
            // 700, which onActivityResult matches.
            override fun onAction() {
                checkAndRequestStoragePermission()
            }
        })
        ActionHost.bind(requireView().findViewById<ImageView>(R.id.take_photo_button), object : ActionHost.ActionCallback {
            override fun onAction() {
                // Without permission the tap only requests it: a grant starts the camera but takes
                // no photo, so a second tap is needed.
                if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    photos = mutableListOf()
                    takePicture()
                } else {
                    checkAndRequestPermission()
                }
            }
        })

        //选择翻译语种
        ActionHost.bind(requireView().findViewById<RelativeLayout>(R.id.ly_translation), object : ActionHost.ActionCallback {
            override fun onAction() {
                if (translationDialog == null) {
                    translationDialog = TranslationDialog(requireActivity(), mViewModel)
                }
                translationDialog!!.showDialog(requireActivity().supportFragmentManager)
                // The listener is replaced on every tap, so only the latest callback receives the
                // selection.
                translationDialog!!.setListener(object : TranslationDialog.OnTranslationSelectedListener {
                    override fun onSelected(mfrom: String, mto: String, mfromTxt: String, mtoTxt: String) {
                        from = mfrom
                        to = mto
                        fromTxt = mfromTxt
                        toTxt = mtoTxt
                        // The labels on screen change together with the stored codes, so the next
                        // launch carries what the user sees.
                        requireView().findViewById<TextView>(R.id.tv_form).text = mfromTxt
                        requireView().findViewById<TextView>(R.id.tv_to).text = mtoTxt
                    }
                })
            }
        })


    }


    /**
     * Only request 700 with result code 701 from the album is handled; results for 998 and 799
     * fall through unused.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 700 && resultCode == 701) {
            data?.run {
                // Expects the album activity to return a SGPhotoAlbumBean under "photos"; a
                // missing extra makes this non-null cast throw.
                val photos = data.getParcelableExtra("photos") as SGPhotoAlbumBean
                val intent = Intent(requireContext(), SafeTranslationActivity::class.java)
                        .putExtra("photos", photos).putExtra("contentType", 4).putExtra("from",from).putExtra("to",to).putExtra("fromTxt",fromTxt).putExtra("toTxt",toTxt)
                // Request code 998 gets no handling in onActivityResult.
                startActivityForResult(intent, 998)
            }
        }

    }


    /**
     * 申请相机权限
     */
    @SuppressLint("CheckResult")
    private fun checkAndRequestPermission() {
        // requestEach emits one Permission for each requested permission; with only CAMERA here
        // the block runs once. Both denial branches show the same settings dialog.
        val rxPermissions = RxPermissions(this)
        rxPermissions.requestEach(*cameraPermissions).subscribe { permission: Permission ->
            if (permission.granted) {// 用户已经同意该权限
                startCamera()
            } else if (permission.shouldShowRequestPermissionRationale) {
                // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                showWaringDialog()
            } else {
                // 用户拒绝了该权限，并且选中『不再询问』
                showWaringDialog()
            }
        }

    }

    /**
     * 申请存储权限
     */
    @SuppressLint("CheckResult")
    private fun checkAndRequestStoragePermission() {
        val rxPermissions = RxPermissions(this)
        // The two storage permissions are answered together, so this block runs once.
        rxPermissions.requestEachCombined(*storagePermissions).subscribe { permission: Permission ->
            if (permission.granted) {// 用户已经同意该权限
                // contentType 4 is the same value the capture path sends to
                // SafeTranslationActivity.
                val intent = Intent(requireContext(), SafePhotoAlbumActivity::class.java).putExtra("contentType", 4)
                startActivityForResult(intent, 700)
            } else if (permission.shouldShowRequestPermissionRationale) {
                // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                showWaringDialog()
            } else {
                //用户拒绝了该权限，并且选中『不再询问』
                showWaringDialog()
            }
        }

    }

    /**
     * Reuses one dialog but sets its listener anew on each call. Confirming opens this package's
     * system settings page under request 799; on the way back onResume follows the pause and
     * restarts the camera if CAMERA is now granted.
     */
    private fun showWaringDialog() {
        if (permissionDialog == null) {
            permissionDialog = PermissionsTipDialogSafe(requireActivity())
        }
        permissionDialog!!.setOnSelectButtonListener(object : PermissionsTipDialogSafe.OnSelectQuitListener {
            override fun sure() {
                permissionDialog!!.dismiss()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", requireActivity().packageName, null)
                startActivityForResult(intent, 799)
            }
        })
        permissionDialog!!.show()
    }


    override fun onResume() {
        super.onResume()
        if (isPauese) {
            // Rebinds only with permission, since the use cases were dropped in onPause.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            }
            isPauese = false
        }
    }

    override fun onPause() {
        super.onPause()
        isPauese = true
        // Releases the camera while the fragment is not visible; the flag above lets onResume bind
        // it again.
        cameraProvider?.unbindAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both setups from initCameta: the executor that runs the analyzers and the capture
        // callbacks, and the display listener.
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
    }

    //选择闪光灯
    private var flashMode: Int by Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newValue ->
        when (newValue) {
            // Runs on each assignment, not for the initial delegate value, so the assignment in
            // initCameta is what sets the first icon. ON shows the lit icon and any other value
            // the closed one; because it calls requireView, assignments must happen while the view
            // exists.
            ImageCapture.FLASH_MODE_ON -> {
                requireView().findViewById<ImageView>(R.id.iv_cameta_light).setImageResource(R.mipmap.ic_camera_light)
            }
            else -> {
                requireView().findViewById<ImageView>(R.id.iv_cameta_light).setImageResource(R.mipmap.ic_camera_light_close)
            }
        }
    }

    //初始化camera
    private var displayId: Int = -1
    /**
     * Resolved from the activity on first use, which is the listener registration in initCameta.
     */
    private val displayManager by lazy {
        requireActivity().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    private fun initCameta() {
        cameraExecutor = Executors.newSingleThreadExecutor()
        displayManager.registerDisplayListener(displayListener, null)
        flashMode = ImageCapture.FLASH_MODE_OFF
        // The preview's display is readable only after layout, so displayId is filled in by a
        // posted task; until then it stays -1 and the listener ignores every change.
        requireView().findViewById<PreviewView>(R.id.camera_view).post {
            displayId = requireView().findViewById<PreviewView>(R.id.camera_view).display.displayId
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }

    }

    //camera对象回调接口
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // Reacts only to the display that shows the preview, and updates just the capture target
        // rotation so saved photos follow the device orientation; preview and analysis keep the
        // rotation they were built with.
        override fun onDisplayChanged(displayId: Int) {
            view?.findViewById<PreviewView>(R.id.camera_view)?.let { view ->
                if (displayId == this@SafeTranslationFragment.displayId) {
                    Log.d("ComicCameraActivity", "Rotation changed: ${view.display.rotation}")
                    imageCapture?.targetRotation = view.display.rotation
                }
            }
        }
    }


    /**
     * Asynchronous: the body runs on the main executor once the provider future completes, so
     * imageCapture stays null until then.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireActivity())
        cameraProviderFuture.addListener(Runnable {
            try {
                // A failed future shows a toast and abandons the start, leaving the previous use
                // cases as they were.
                cameraProvider = cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                Toast.makeText(requireActivity(), "启动相机失败", Toast.LENGTH_SHORT).show()
                return@Runnable
            } catch (e: ExecutionException) {
                Toast.makeText(requireActivity(), "启动相机失败", Toast.LENGTH_SHORT).show()
                return@Runnable
            }

            // A view not yet attached has no display, so the rotation falls back to ROTATION_0.
            val rotation = if (requireView().findViewById<PreviewView>(R.id.camera_view).display != null) {
                requireView().findViewById<PreviewView>(R.id.camera_view).display.rotation
            } else {
                Surface.ROTATION_0
            }


            val provider = cameraProvider
                    ?: throw IllegalStateException("Camera initialization failed.")
            val selector = CameraSelector.DEFAULT_BACK_CAMERA

            // Preview
            preview = Preview.Builder()
                    .setTargetRotation(rotation)
                    .setTargetResolution(Size(1080, 1920))
                    .build()

            // Favours quality over latency, starts with the current flashMode and asks for a
            // portrait 1080 by 1920 target, the same size as the preview and analysis.
            imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(flashMode)
                    .setTargetRotation(rotation)
                    .setTargetResolution(Size(1080, 1920))
                    .build()

            // ImageAnalysis
            val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1080, 1920))
                    .setTargetRotation(rotation)
                    .build()
            // The analyzers only read the frame info; no analysis result is used
            imageAnalysis.setAnalyzer(cameraExecutor, ImageAnalysis.Analyzer { image ->
                image.imageInfo.rotationDegrees
                image.close()
            })

            imageAnalysis.setAnalyzer(cameraExecutor, ImageAnalysis.Analyzer { image ->
                image.imageInfo.rotationDegrees
                image.close()
            })

            // Must unbind the use-cases before rebinding them.
            provider.unbindAll()

            try {
                // Binding to this fragment ties the camera to its lifecycle; the surface is
                // attached only after a successful bind, and any bind failure is only logged,
                // leaving the preview blank with no toast.
                provider.bindToLifecycle(
                        this, selector, preview, imageCapture, imageAnalysis)

                // preview Unwrap the view finder
                val previews = preview
                if (previews != null) {
                    previews.setSurfaceProvider(requireView().findViewById<PreviewView>(R.id.camera_view).surfaceProvider)
                }
            } catch (e: Exception) {
                Log.e("ComicCameraActivity", "Failed to bind use cases", e)
            }

        }, ContextCompat.getMainExecutor(requireActivity()))
    }


    private fun takePicture() {
        // Tapped before the asynchronous startCamera has built imageCapture: only a toast.
        val imageCapture = this.imageCapture ?: return Toast.makeText(requireActivity(), "启动相机失败", Toast.LENGTH_SHORT).show()

        // Keeps the saved image unmirrored.
        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = false
        }
        // Create output file to hold the image
        val photoFile = PhotoFileUtil.createFile(requireContext(), "${System.currentTimeMillis()}.png")

        // Setup image capture metadata
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
                .setMetadata(metadata)
                .build()

        // Setup image capture listener which is triggered after photo has
        // been taken
        imageCapture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            // This callback runs on cameraExecutor, so the list update and the launch move to the
            // UI thread; if the fragment has been detached, activity is null and the result is
            // dropped.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                activity?.runOnUiThread {
                    photos.add(photoFile.absolutePath)
                    toPreview()
                }

            }

            // A failed capture is logged only; the user gets no message and photos stays empty.
            override fun onError(exception: ImageCaptureException) {
                Log.e("ComicCameraActivity", "Photo capture failed: ${exception.message}")
                exception.printStackTrace()
            }
        })

    }

    /**
     * Wraps the current photos in a bean named with a fixed prefix plus the formatted capture
     * time, and launches SafeTranslationActivity under request 998 with the language pair.
     */
    internal fun toPreview() {
       val  createTime=System.currentTimeMillis()
        var fileBean= SGPhotoAlbumBean(photos = photos, name = "拍照翻译" + convertMsToDate(createTime))
        val intent = Intent(requireContext(), SafeTranslationActivity::class.java)
                .putExtra("photos", fileBean).putExtra("contentType", 4).putExtra("from",from).putExtra("to",to).putExtra("fromTxt",fromTxt).putExtra("toTxt",toTxt)
        startActivityForResult(intent, 998)
    }


    //时间戳转日期
    fun convertMsToDate(ms: Long?): String {
        // A 24-hour pattern with zero-padded fields, so every result is 19 characters long;
        // SimpleDateFormat applies the default locale and time zone, and a null ms throws at the
        // non-null assertion.
        val format = "yyyy-MM-dd HH:mm:ss"
        // ms 为毫秒
        val dt = Date(ms!!)
        val c = GregorianCalendar()
        c.time = dt
        return SimpleDateFormat(format).format(c.time)
    }

    /**
     * Layout that holds the preview view, the grid overlay and the buttons looked up in initView.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_fy
    }

}
