/*
 * Runs a photo picker over the device's image library and hands the chosen file paths back to the
 * caller as an activity result. Storage permissions are requested on open. Once they are granted,
 * loadPhotos fills photoList, and the shared adapter shows that list. Taps on an item's choose
 * icon flip the item's isChoose flag and keep selectedCount in step with it. The next-step action
 * gathers the flagged paths and finishes with result code 101, or 701 when contentType is 4.
 */
package com.xt.powersave.relaxed.ui.translation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.StatusBarUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class SafePhotoAlbumActivity() : BaseRelaxActivity() {

    /**
     * Backing list for the adapter; selection state lives in each item's isChoose flag, which
     * collectSelectedPaths reads back.
     */
    private var photoList = ArrayList<SGPhotoAlbumBean>()
    //已选的数
    private var selectedCount = 0
    /**
     * Not the limit itself: the limit is 6 minus this value, so 0 allows 6 picks and 2 allows 4.
     */
    private var maxSelect = 0
    private var selectedPaths = ArrayList<String>()
    /**
     * A value of 4 switches to a one-photo limit and the bundled SGPhotoAlbumBean result.
     */
    private var contentType = 0

    // 相册适配器
    private val adapterProvider = lazy { PhotoAlbumAdapter(this) }

    /**
     * Requested together, so a single combined result decides whether photos load or the tip
     * dialog appears.
     */
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    private var permissionDialog: PermissionTipDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_photo_album
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        intent?.let {
            maxSelect = it.getIntExtra("isSelectorqNumber", 0)
            contentType = it.getIntExtra("contentType", 0)
            // maxSelect 5 gives a limit of 6 - 5 = 1 photo.
            if (contentType == 4) {
                maxSelect = 5
            }
        }

        StatusBarUtil.setPaddingSmart(this, findViewById(R.id.ly_top_title))
        requestPermissions()

        getPhotoAdapter().setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.iv_choose_state) {
                // Only new picks are blocked at the limit; with maxSelect 2, a fifth unchosen tap
                // shows the toast while tapping a chosen item still deselects it.
                if (selectedCount == 6 - maxSelect && !photoList[position].isChoose) {
                    Toast.makeText(
                        this@SafePhotoAlbumActivity,
                        "最多支持选择${6 - maxSelect}张",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    getPhotoAdapter().toggleSelected(position)
                    // The count follows the state read after the toggle, so it stays equal to the
                    // number of flagged items.
                    if (photoList[position].isChoose) {
                        selectedCount++
                    } else {
                        selectedCount--
                    }
                }
                // Refreshed even when the toast blocked the tap, so the label always shows the
                // current count.
                findViewById<TextView>(R.id.tv_selector_number)?.text = "已选择图片${selectedCount}张"
            }
        }

        ActionHost.bind(findViewById<TextView>(R.id.tv_next_step), object : ActionHost.ActionCallback {
            override fun onAction() {
                if (selectedCount > 0) {
                    collectSelectedPaths()
                } else {
                    Toast.makeText(this@SafePhotoAlbumActivity, "请选择图片", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
    }

    // 收集选中的图片路径
    private fun collectSelectedPaths() {
        // Rebuilt from the flags; entries with a null or empty path are skipped, so the list can
        // be shorter than selectedCount.
        selectedPaths = ArrayList()
        for (i in 0 until photoList.size) {
            if (photoList[i].isChoose) {
                val path = photoList[i].path
                if (!path.isNullOrEmpty()) {
                    selectedPaths.add(path)
                }
            }
        }
        finishWithResult()
    }

    // 返回结果
    private fun finishWithResult() {
        val resultIntent = Intent()
        if (contentType != 4) {
            resultIntent.putStringArrayListExtra("photos", selectedPaths)
            setResult(101, resultIntent)
        }else {
            // The name is the prefix followed directly by the yyyy-MM-dd HH:mm:ss timestamp, with
            // no separator between them.
            resultIntent.putExtra("photos", SGPhotoAlbumBean(photos = selectedPaths, name = "拍照翻译" + formatTime(System.currentTimeMillis())))
            setResult(701, resultIntent)
        }
        finish()
    }

    private fun requestPermissions() {
        RxPermissions(this)
            .requestEachCombined(*permissions)
            .subscribe { result ->
                if (result.granted) {
                    loadPhotos(this)
                } else {
                    // Type 1 repeats the request; type 2 opens the app settings page.
                    if (result.shouldShowRequestPermissionRationale) {
                        showPermissionDialog(1)
                    } else {
                        showPermissionDialog(2)
                    }
                }
            }
    }



    fun formatTime(time: Long?): String {
        // A null time throws here because of the !! operator; the output uses the default time
        // zone.
        val date = Date(time!!)
        val calendar = GregorianCalendar()
        calendar.time = date
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss") // 格式化输出
        return sdf.format(calendar.time)
    }



    override fun initView() {

    }

    private fun showPermissionDialog(type: Int) {
        // The dialog is created once and reused; the listener is replaced on each call, so the
        // latest type decides what the button does.
        if (permissionDialog == null) {
            permissionDialog = PermissionTipDialog(this)
        }
        permissionDialog?.listener = object : PermissionTipDialog.OnSettingClickListener {
            override fun onSettingClick() {
                if (type == 1) {
                    requestPermissions()
                } else {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)
                }
            }
        }
        permissionDialog?.show()
    }

    fun loadPhotos(context: Context) {
        // Cleared first so that a reload after a later grant does not duplicate entries.
        photoList.clear()

        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val cursor = context.contentResolver.query(
            imageUri,
            null,
            null,
            null,
            null
        )

        if (cursor == null || cursor.count <= 0) {
            try {
                if (Build.VERSION.SDK.toInt() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    cursor?.close()
                    return
                }
            } catch (exception: Exception) {}
        }

        while (cursor!!.moveToNext()) {
            val path: String = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA))
            // Takes the text after the last dot and lowercases it, so "IMG.JPG" gives "jpg"; a
            // path with no dot yields the whole path, which matches no extension.
            val suffix: String = path.substring(path.lastIndexOf(".") + 1, path.length).lowercase(Locale.getDefault())
            if (suffix == "jpg" || suffix == "png" || suffix == "jpeg" || suffix == "bmp") {
                val file = File(path)
                // Media rows whose file is gone from disk are dropped.
                if (file.exists()) {
                    val mSGPhotoAlbumBean = SGPhotoAlbumBean()
                    mSGPhotoAlbumBean.path = path
                    photoList.add(mSGPhotoAlbumBean)
                }
            }
        }

        try {
            cursor.close()
        } catch (exception: Exception) {}

        // The adapter is attached only after loading, and photoList is handed to it as its data.
        findViewById<RecyclerView>(R.id.rv_photo_album).adapter = getPhotoAdapter()
        getPhotoAdapter().setNewInstance(photoList)
    }

    /**
     * Lazy so the adapter, which needs the activity, is built on first use and the same instance
     * is shared everywhere.
     */
    private fun getPhotoAdapter(): PhotoAlbumAdapter {
        return adapterProvider.value
    }
}
