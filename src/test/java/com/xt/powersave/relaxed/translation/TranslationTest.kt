package com.xt.powersave.relaxed.translation

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.translation.CommonTipDialog
import com.xt.powersave.relaxed.ui.translation.PermissionTipDialog
import com.xt.powersave.relaxed.ui.translation.SGPhotoAlbumBean
import com.xt.powersave.relaxed.ui.translation.SafePhotoAlbumActivity
import com.xt.powersave.relaxed.ui.translation.SafeTranslationActivity
import com.xt.powersave.relaxed.ui.translation.TranslationDialog
import com.xt.powersave.relaxed.ui.translation.WheelView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.BaiduStub
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TranslationTest {

    /** The device's picture index, as the album screen queries it and the save inserts into it. */
    class MediaIndex : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.ImageColumns.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted.add(ContentValues(values))
            return ContentUris.withAppendedId(uri, inserted.size.toLong())
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            val paths = mutableListOf<String>()
            val inserted = mutableListOf<ContentValues>()
        }
    }

    private lateinit var server: HttpServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = BaiduStub.start(0)
        System.setProperty("relax.baidu.host", "http://127.0.0.1:${server.address.port}/")
        MediaIndex.paths.clear()
        MediaIndex.inserted.clear()
        Robolectric.setupContentProvider(MediaIndex::class.java, "media")
    }

    @After
    fun tearDown() {
        System.clearProperty("relax.baidu.host")
        server.stop(0)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the background threads (compression, HTTP) run until [done] holds. */
    private fun waitFor(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            idle(100)
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** A real JPEG in the pictures folder: a black-and-white checker board, or one flat grey. */
    private fun writeJpeg(name: String, textured: Boolean): File {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 64) for (x in 0 until 64) {
            image.setRGB(x, y, if (!textured) 0x808080 else if ((x / 8 + y / 8) % 2 == 0) 0xFFFFFF else 0)
        }
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
        file.parentFile!!.mkdirs()
        ImageIO.write(image, "jpg", file)
        return file
    }

    private fun openTranslation(picture: File, from: String = "auto", to: String = "en"): SafeTranslationActivity {
        val intent = Intent(app, SafeTranslationActivity::class.java)
            .putExtra("photos", SGPhotoAlbumBean(photos = mutableListOf(picture.path), name = "拍照翻译"))
            .putExtra("contentType", 4).putExtra("from", from).putExtra("to", to)
            .putExtra("fromTxt", "自动检测").putExtra("toTxt", "英语")
        return Robolectric.buildActivity(SafeTranslationActivity::class.java, intent).setup().get()
    }

    private fun openCameraTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_two).performClick()
        idle()
        return main
    }

    @Test
    fun albumPictureIsTranslatedShownToggledAndSaved() {
        val picture = writeJpeg("album.jpg", textured = true)
        MediaIndex.paths.add(picture.path)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = openCameraTab()

        main.findViewById<View>(R.id.album_button).performClick()
        idle()
        val toAlbum = shadowOf(main).nextStartedActivityForResult
        assertEquals(SafePhotoAlbumActivity::class.java.name, toAlbum.intent.component?.className)
        val album = Robolectric.buildActivity(SafePhotoAlbumActivity::class.java, toAlbum.intent).setup().get()
        idle()
        album.findViewById<RecyclerView>(R.id.rv_photo_album).getChildAt(0).findViewById<View>(R.id.iv_choose_state).performClick()
        album.findViewById<View>(R.id.tv_next_step).performClick()
        assertEquals(701, shadowOf(album).resultCode)

        shadowOf(main).receiveResult(toAlbum.intent, 701, shadowOf(album).resultIntent)
        idle()
        val toTranslation = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(SafeTranslationActivity::class.java, toTranslation).setup().get()
        val save = screen.findViewById<TextView>(R.id.tv_save)
        assertTrue(waitFor { save.visibility == View.VISIBLE })

        // The stand-in pastes the picture back with inverted colours: the white corner turns dark.
        val content = screen.findViewById<ImageView>(R.id.iv_translation_content)
        val translated = (content.drawable as BitmapDrawable).bitmap
        assertEquals(64, translated.width)
        assertTrue(translated.getPixel(2, 2) and 0xFF < 60)
        val hint = screen.findViewById<TextView>(R.id.tv_qh)
        content.performClick()
        assertEquals("点击图片切换译图", hint.text)
        idle(1100)
        content.performClick()
        assertEquals("点击图片切换原图", hint.text)
        assertTrue((content.drawable as BitmapDrawable).bitmap === translated)

        save.performClick()
        val saved = File(MediaIndex.inserted.single().getAsString(MediaStore.Images.Media.DATA))
        assertEquals(64, ImageIO.read(saved).width)
        assertEquals(999, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pictureWithoutTextShowsNoTextDialog() {
        val screen = openTranslation(writeJpeg("flat.jpg", textured = false))
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as CommonTipDialog
        assertTrue(dialog.findViewById<TextView>(R.id.tv_content).text.startsWith("没有检测到您要翻译的文字"))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tv_save).visibility)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun brokenTranslationCallShowsNoTextDialog() {
        // A host that issues tokens but fails the picture call with HTTP 500.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broken.createContext("/") { ex ->
            val ok = ex.requestURI.path == "/oauth/2.0/token"
            val body = (if (ok) "{\"access_token\":\"t\"}" else "{}").toByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 500, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        broken.start()
        try {
            System.setProperty("relax.baidu.host", "http://127.0.0.1:${broken.address.port}/")
            openTranslation(writeJpeg("page.jpg", textured = true))
            assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertTrue(ShadowDialog.getLatestDialog() is CommonTipDialog)
        } finally {
            broken.stop(0)
        }
    }

    @Test
    fun failedTokenCallShowsNoTextDialog() {
        System.setProperty("relax.baidu.host", "http://127.0.0.1:1/")
        openTranslation(writeJpeg("page.jpg", textured = true))
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(ShadowDialog.getLatestDialog() is CommonTipDialog)
    }

    @Test
    fun languageChosenInDialogGoesIntoTheRequest() {
        val screen = openTranslation(writeJpeg("page.jpg", textured = true))
        assertTrue(waitFor { screen.mViewModel.translationResult.value != null })
        assertEquals("en", screen.mViewModel.translationResult.value!!.to)

        screen.findViewById<View>(R.id.ly_translation).performClick()
        idle(100)
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<TranslationDialog>().single()
        val form = dialog.requireView().findViewById<WheelView>(R.id.ry_form)
        val to = dialog.requireView().findViewById<WheelView>(R.id.ry_to)
        val row = (form.getChildAt(0) as android.view.ViewGroup).getChildAt(0).height
        assertTrue(row > 0)
        form.scrollTo(0, row)      // 英语 in the middle row
        to.scrollTo(0, row * 2)    // 日语 (the target list has no 自动检测)
        idle(300)
        dialog.requireView().findViewById<View>(R.id.tv_confirm).performClick()

        assertEquals("日语", screen.findViewById<TextView>(R.id.tv_to).text)
        assertTrue(waitFor { screen.mViewModel.translationResult.value?.to == "jp" })
        assertEquals("en", screen.mViewModel.translationResult.value!!.from)
    }

    @Test
    fun cameraGrantedStartsCameraXAndTogglesFlashAndGrid() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = openCameraTab()
        // Robolectric's camera service lists no camera, so CameraX starts but binding the back
        // camera fails and is only logged; nothing further can be shot here.
        assertTrue(waitFor { ShadowLog.getLogsForTag("ComicCameraActivity").any { it.msg == "Failed to bind use cases" } })

        val light = main.findViewById<ImageView>(R.id.iv_cameta_light)
        light.performClick()
        assertSame(app.getDrawable(R.mipmap.ic_camera_light)!!.constantState, light.drawable.constantState)
        main.findViewById<View>(R.id.iv_cameta_gril).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.gridview).visibility)
    }

    @Test
    fun shutterBeforeCameraIsReadyOnlyShowsAToast() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_two).performClick()
        // The tab's view is made, but CameraX's answer is still queued on the main looper.
        main.supportFragmentManager.executePendingTransactions()
        main.findViewById<View>(R.id.take_photo_button).performClick()
        assertEquals("启动相机失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraRefusedOpensSettingsDialog() {
        val main = openCameraTab()
        main.findViewById<View>(R.id.take_photo_button).performClick()
        idle()
        val request = shadowOf(main).lastRequestedPermission
        assertNotNull(request)
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()

        val dialog = ShadowDialog.getLatestDialog() as PermissionTipDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.bt_setting).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.data!!.schemeSpecificPart)
    }
}
