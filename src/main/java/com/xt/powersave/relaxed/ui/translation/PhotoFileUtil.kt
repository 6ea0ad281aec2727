package com.xt.powersave.relaxed.ui.translation

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where the camera shots and the saved translations are written: the app's pictures folder on
 * external storage, or its internal files folder when no external storage is mounted.
 */
object PhotoFileUtil {

    /** A file named [name] in the pictures folder; the folder is created when missing. */
    @JvmStatic
    fun createFile(context: Context, name: String): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, name)
    }
}
