/*
 * Runs a back-camera CameraX screen that captures a photo, or lets the user pick photos from an
 * album, and opens a translation activity with the chosen source and target languages as extras.
 * initData wires the buttons and calls initCameraExecutor, which registers a display listener and
 * starts the camera if permission is already granted. startCamera binds preview, capture and
 * analysis use cases to the fragment's lifecycle. takePhoto saves to a file on the camera
 * executor, then hops to the UI thread to launch translation. onPause unbinds the camera and sets
 * a flag, so onResume rebinds it once camera permission is held.
 */
package com.xt.powersave.relaxed.ui.translation

import android.Manifest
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
import com.tbruyelle.rxpermissions2.RxPermissions
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxVMFragment
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.vm.RelaxTranslationViewModel
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.properties.Delegates

class CameraTranslationFragment : BaseRelaxVMFragment<RelaxTranslationViewModel>() {
    /**
     * Created in initCameraExecutor and used for analyzer frames and takePicture callbacks; it
     * must be assigned before onDestroy, which shuts it down.
     */
    private lateinit var cameraExecutor: ExecutorService

    // 使用 Delegates.observable 来监听 flashMode 的变化
    private var flashMode: Int by Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newValue ->
        val ivLight = requireView().findViewById<ImageView>(R.id.iv_cameta_light)
        // The observer runs on every assignment, even of the same value, and calls requireView, so
        // flashMode may only be set while the view exists; any mode other than FLASH_MODE_ON, AUTO
        // included, shows the closed icon.
        when (newValue) {
            ImageCapture.FLASH_MODE_ON -> ivLight.setImageResource(R.mipmap.ic_camera_light)
            else -> ivLight.setImageResource(R.mipmap.ic_camera_light_close)
        }
    }

    /**
     * Set true on every onPause and cleared in onResume, so each resume after a pause re-checks
     * camera permission and restarts the camera, whether or not a permission prompt happened.
     */
    private var pendingCameraPermission: Boolean = false

    /**
     * Replaced with a fresh list before each capture, so every launched bean holds exactly the one
     * path just saved.
     */
    private var photoPaths = mutableListOf<String>()

    /**
     * Defaults until the translation dialog reports a selection; sent as the "from" and "to"
     * extras on both the album and the camera paths.
     */
    private var fromLanguage = "auto"
    private var toLanguage = "en"

    /**
     * Display labels paired with the language codes above, sent as "fromTxt" and "toTxt".
     */
    private var fromText = "自动检测"
    private var toText = "英语"

    private val cameraPermission = arrayOf(Manifest.permission.CAMERA)
    private val storagePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    // 用于追踪当前窗口的displayId
    private var lastDisplayId = -1

    // CameraX相关属性
    private var imageCapture: ImageCapture? = null
    /**
     * Assigned inside startCamera's listener; onPause uses it to unbind, and it stays null until
     * the first successful camera start.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null

    // 监听displayId变化
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            // 不需要处理
        }

        override fun onDisplayRemoved(displayId: Int) {
            // 不需要处理
        }

        // Acts only for the display id recorded in initCameraExecutor and updates only
        // imageCapture's rotation, so preview and analysis keep the rotation they were built with;
        // a detached view makes the safe call skip everything.
        override fun onDisplayChanged(displayId: Int) {
            val view = this@CameraTranslationFragment.view?.findViewById<PreviewView>(R.id.camera_view)
            if (view?.display != null && displayId == lastDisplayId) {
                Log.d("ComicCameraActivity", "Rotation changed: ${view.display.rotation}")
                imageCapture?.setTargetRotation(view.display.rotation)
            }
        }
    }

    /**
     * Lazy, so the activity must be attached on first use; initCameraExecutor and onDestroy both
     * read it.
     */
    private val displayManager by lazy {
        requireActivity().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    // 拍照翻译对话框
    private var translationDialog: TranslationDialog? = null

    /**
     * Created on the first denial and reused for later ones.
     */
    private var permissionDialog: PermissionTipDialog? = null

    /**
     * requestEach emits one result per requested permission, here only CAMERA; a granted result
     * starts the camera, and both denial branches open the settings prompt.
     */
    private fun requestCameraPermission() {
        RxPermissions(this)
            .requestEach(*cameraPermission)
            .subscribe { permission ->
                when {
                    permission.granted -> {
                        // 已授权
                        startCamera()
                    }

                    permission.shouldShowRequestPermissionRationale -> {
                        // 拒绝授权 跳转设置页
                        showSettingsDialog()
                    }

                    else -> {
                        // 拒绝授权 跳转设置页
                        showSettingsDialog()
                    }
                }
            }
    }

    /**
     * requestEachCombined emits a single result that is granted only when both storage permissions
     * are granted; the album is then opened with request code 700, which onActivityResult matches.
     */
    private fun requestAlbumPermission() {
        RxPermissions(this)
            .requestEachCombined(*storagePermissions)
            .subscribe { permission ->
                when {
                    permission.granted -> {
                        // 已授权
                        startActivityForResult(
                            Intent(
                                requireContext(),
                                SafePhotoAlbumActivity::class.java
                            )
                                .putExtra("contentType", 4),
                            700
                        )
                    }

                    permission.shouldShowRequestPermissionRationale -> {
                        // 拒绝授权 跳转设置页
                        showSettingsDialog()
                    }

                    else -> {
                        // 拒绝授权 跳转设置页
                        showSettingsDialog()
                    }
                }
            }
    }

    /**
     * The listener is reassigned on each call, which is harmless because it only reads fields
     * through the fragment; returning from settings goes through onResume, which restarts the
     * camera if permission is now held.
     */
    private fun showSettingsDialog() {
        if (permissionDialog == null) {
            permissionDialog = PermissionTipDialog(
                requireActivity()
            )
        }
        permissionDialog?.apply {
            listener = object : PermissionTipDialog.OnSettingClickListener {
                override fun onSettingClick() {
                    permissionDialog?.dismiss()
                    // 直接打开应用设置详情页
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package scheme with this app's package name opens this app's own
                        // details page in system settings.
                        data = Uri.fromParts("package", requireActivity().packageName, null)
                    }
                    startActivityForResult(intent, 799)
                }
            }
            show()
        }
    }

    // 处理相册页面返回的结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 700 is handled; results for 998 and 799 are ignored.
        when (requestCode) {
            700 -> {
                // 701 is the album activity's own success code, not RESULT_OK, and null data is
                // skipped.
                if (resultCode == 701 && data != null) {
                    // 处理相册选择
                    val selectedPhotos = data.getParcelableExtra("photos") as SGPhotoAlbumBean
                    // Forwards the selected bean with the same extras and request code that
                    // openPhotoTranslation uses, so both sources reach the translation activity in
                    // the same shape.
                    startActivityForResult(
                        Intent(
                            requireContext(),
                            SafeTranslationActivity::class.java
                        ).putExtra("photos", selectedPhotos).putExtra("contentType", 4).putExtra("from",fromLanguage).putExtra("to",toLanguage)
                            .putExtra("fromTxt",fromText).putExtra("toTxt",toText),
                        998
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // For example, the user leaves for settings, grants the camera and comes back: the flag is
        // true and permission holds, so the camera is bound again.
        if (pendingCameraPermission) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startCamera()
            }
            // Cleared even when permission is still denied, so a later resume without a pause does
            // nothing.
            pendingCameraPermission = false
        }
    }

    override fun onPause() {
        super.onPause()
        // The flag set here is what makes onResume rebind the use cases released by unbindAll.
        pendingCameraPermission = true
        cameraProvider?.unbindAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops accepting new analyzer or capture-callback tasks; the listener is unregistered so
        // it no longer touches this fragment.
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
    }

    private fun initCameraExecutor() {
        // The flashMode assignment below fires the observer, which needs the view, so this method
        // must run after the view is created, as initData ensures.
        cameraExecutor = Executors.newSingleThreadExecutor()
        displayManager.registerDisplayListener(displayListener, null)
        flashMode = ImageCapture.FLASH_MODE_OFF

        // 记录当前的displayId
        requireView().findViewById<PreviewView>(R.id.camera_view).post {
            // Posting defers the read until the queued view work runs, after which the display id
            // is recorded for onDisplayChanged to compare against.
            lastDisplayId = requireView().findViewById<PreviewView>(R.id.camera_view).display.displayId
        }

        // Without permission nothing starts here; the take-photo button asks for permission later.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        }
    }

    /**
     * getInstance returns a future, and the listener runs on the main executor once it completes,
     * so the camera is not ready when this method returns.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireActivity())

        cameraProviderFuture.addListener({
            try {
                // get does not block here because the listener only runs after the future has
                // completed; failures show a toast and leave the camera unbound.
                cameraProvider = cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                // 相机初始化失败的处理
                Toast.makeText(requireActivity(), "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            } catch (e: ExecutionException) {
                // 相机初始化失败的处理
                Toast.makeText(requireActivity(), "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            }

            // 计算旋转角度，没有 display 时为 0
            val rotation = requireView().findViewById<PreviewView>(R.id.camera_view).display?.rotation ?: Surface.ROTATION_0

            // Reached only after a successful get.
            val reliableCameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

            // All three use cases target 1080x1920 with the same rotation; CameraX picks the
            // closest size the device supports.
            preview = Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080, 1920))
                .build()

            // 初始化ImageCapture实例
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(flashMode)
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080, 1920))
                .build()

            // 创建ImageAnalysis实例
            val imageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(1080, 1920))
                .setTargetRotation(rotation)
                .build()
            // The analyzer only reads the rotation and closes the frame; closing is what lets
            // analysis receive the next frame instead of stalling.
            imageAnalysis.setAnalyzer(cameraExecutor, ImageAnalysis.Analyzer { image ->
                image.imageInfo.getRotationDegrees()
                image.close()
            })
            imageAnalysis.setAnalyzer(cameraExecutor, ImageAnalysis.Analyzer { image ->
                image.imageInfo.getRotationDegrees()
                image.close()
            })

            // CameraX的生命周期绑定代码
            reliableCameraProvider.unbindAll()

            // Any earlier bindings are cleared first, so repeated calls from onResume or a
            // permission grant rebind cleanly rather than adding duplicates.
            val selector = CameraSelector.DEFAULT_BACK_CAMERA
            // 设置相机流，传递给预览
            val regularCameraStream = preview

            try {
                // Bound to this fragment as the lifecycle owner; a binding failure is only logged,
                // with no message shown to the user.
                reliableCameraProvider.bindToLifecycle(
                    this,
                    selector,
                    regularCameraStream,
                    imageCapture,
                    imageAnalysis
                )
                // The surface provider is attached after binding so frames go to the on-screen
                // PreviewView.
                preview?.setSurfaceProvider(requireView().findViewById<PreviewView>(R.id.camera_view).surfaceProvider)
            } catch (exc: Exception) {
                // 错误处理
                Log.e("ComicCameraActivity", "Failed to bind use cases", exc)
            }
        }, ContextCompat.getMainExecutor(requireActivity()))
    }

    private fun takePhoto() {
        // Pressed before startCamera's listener has built imageCapture, for example right after
        // the permission was granted: only a toast.
        val reliableImageCapture = imageCapture ?: return Toast.makeText(requireActivity(), "启动相机失败", Toast.LENGTH_SHORT).show()

        // Horizontal mirroring is disabled for the saved file.
        val metadata = ImageCapture.Metadata().apply {
            setReversedHorizontal(false)
        }

        // The file is named by the current time in milliseconds, so two captures in the same
        // millisecond would share a name.
        val file = PhotoFileUtil.createFile(requireContext(), "${System.currentTimeMillis()}.png")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build()

        // Callbacks arrive on cameraExecutor, not the main thread, which is why onImageSaved hops
        // to the UI thread.
        reliableImageCapture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // If the fragment is no longer attached, activity is null and the saved photo is
                // not opened.
                activity?.runOnUiThread {
                    photoPaths.add(file.absolutePath)
                    openPhotoTranslation()
                }
            }

            // Errors are only logged, and the user sees no feedback.
            override fun onError(exception: ImageCaptureException) {
                Log.e("ComicCameraActivity", "Photo capture failed: ${exception.message}")
                exception.printStackTrace()
            }

        })
    }

    /**
     * The bean name is a fixed prefix followed by the current time in formatTime's pattern; the
     * same request code 998 and extras as the album path are used.
     */
    private fun openPhotoTranslation(){
        val item = SGPhotoAlbumBean(photos = photoPaths, name = "拍照翻译${formatTime(System.currentTimeMillis())}")
        startActivityForResult(
            Intent(
                requireContext(),
                SafeTranslationActivity::class.java
            ).putExtra("photos", item).putExtra("contentType", 4).putExtra("from",fromLanguage).putExtra("to",toLanguage)
                .putExtra("fromTxt",fromText).putExtra("toTxt",toText),
            998
        )
    }


    /**
     * Throws NullPointerException on a null time and formats in the device's default locale and
     * time zone; the calendar round trip keeps the same instant.
     */
    fun formatTime(time: Long?): String {
        val date = Date(time!!)
        val calendar: Calendar = GregorianCalendar()
        calendar.time = date
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.time)
    }

    /**
     * Resolved through Koin's fragment-scoped getViewModel and supplied to the base class through
     * createViewModel.
     */
    fun obtainTranslationViewModel() = getViewModel<RelaxTranslationViewModel>()

    override fun createViewModel(): RelaxTranslationViewModel {
        return obtainTranslationViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun initView() {
    }

    override fun observeData() {
    }

    /**
     * The layout must contain every id looked up in this class, or requireView().findViewById
     * returns null and the typed calls fail.
     */
    override fun getLayoutId() = R.layout.fragment_fy

    /**
     * Runs after the view exists, which initCameraExecutor and every findViewById below require.
     */
    override fun initData() {
        StatusBarUtil.setPaddingSmart(requireActivity(), requireView().findViewById(R.id.ly_top_title))
        requireView().findViewById<ImageView>(R.id.iv_back).visibility = View.GONE

        initCameraExecutor()

        // Selected means the grid overlay is shown, so the overlay starts hidden.
        requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected = false

        requireView().findViewById<ImageView>(R.id.iv_cameta_gril)
            .setOnClickListener {
                // The icon and visibility are set from the old state, then the flag is flipped at
                // the end.
                if (requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected) {
                    requireView().findViewById<ImageView>(R.id.iv_cameta_gril)
                        .setImageResource(R.mipmap.ic_camera_gril_close)
                    requireView().findViewById<GridView>(R.id.gridview).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.iv_cameta_gril)
                        .setImageResource(R.mipmap.ic_camera_grid)
                    requireView().findViewById<GridView>(R.id.gridview).visibility = View.VISIBLE
                }
                requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected =
                    !requireView().findViewById<ImageView>(R.id.iv_cameta_gril).isSelected
            }

        requireView().findViewById<ImageView>(R.id.iv_cameta_light).setOnClickListener {
            // 在两种模式之间切换
            flashMode = if (flashMode != ImageCapture.FLASH_MODE_OFF) {
                ImageCapture.FLASH_MODE_OFF
            } else {
                ImageCapture.FLASH_MODE_ON
            }
            // Applies to the bound capture right away; captures built later read flashMode when
            // startCamera runs.
            imageCapture?.setFlashMode(flashMode)
        }

        ActionHost.bind(requireView().findViewById<TextView>(R.id.album_button), object :
            ActionHost.ActionCallback {
            override fun onAction() {
                requestAlbumPermission()
            }
        })


        // With permission, the path list is reset and a photo is taken; without it, a permission
        // request is made, and a grant starts the camera but takes no photo.
        ActionHost.bind(requireView().findViewById<ImageView>(R.id.take_photo_button),
            object :
                ActionHost.ActionCallback {
                override fun onAction() {
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        photoPaths = mutableListOf()
                        takePhoto()
                    } else {
                        requestCameraPermission()
                    }
                }
            })

        // The dialog is shown before its listener is set, and a selection updates both the fields
        // sent as extras and the two labels.
        ActionHost.bind(requireView().findViewById<RelativeLayout>(R.id.ly_translation),
            object :
                ActionHost.ActionCallback {
                override fun onAction() {
                    // The dialog is created once and reused.
                    if (translationDialog == null) {
                        translationDialog =
                            TranslationDialog(requireActivity(), mViewModel)
                    }
                    translationDialog?.showDialog(requireActivity().supportFragmentManager)
                    translationDialog?.apply {
                        setListener(object :
                            TranslationDialog.OnTranslationSelectedListener {
                            override fun onSelected(
                                mfrom: String,
                                mto: String,
                                mfromTxt: String,
                                mtoTxt: String
                            ) {
                                fromLanguage = mfrom
                                toLanguage = mto
                                fromText = mfromTxt
                                toText = mtoTxt
                                requireView().findViewById<TextView>(R.id.tv_form).text = mfromTxt
                                requireView().findViewById<TextView>(R.id.tv_to).text = mtoTxt
                            }
                        })
                    }
                }
            })
    }
}
