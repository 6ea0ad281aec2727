/*
 * Lets the user customise a relaxed power mode: brightness, vibration, sync, Bluetooth,
 * auto-rotate and GPS. refreshControls restores each control from PowerPrefs, and initData wires
 * the slider and toggle buttons to persist changes. Brightness and rotation changes also go to
 * Settings.System. Shock, synchro and bluetooth only flip stored flags, with shock also vibrating
 * when switched on. The GPS toggle cannot switch the provider itself; it opens the system location
 * screen and re-reads the provider state when that screen returns with request code 1001.
 */
package com.xt.powersave.relaxed.ui.home

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Vibrator
import android.provider.Settings
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.base.BaseRelaxActivity
import com.xt.powersave.relaxed.util.ActionHost
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil

class RelaxModeCustomActivity : BaseRelaxActivity() {

    override fun getLayoutId() = R.layout.zh_activity_mode_custom

    override fun initView() {
        refreshControls()
    }

    private fun refreshControls() {
        val lightState = PowerPrefs.getInt("light_level")
        // Stored level 0..3 maps to the top of its slider bucket (0→63, 1→127, 2→191, 3→254, as 255
        // is automatic) and 4 means automatic. Setting progress fires onProgressChanged, which
        // writes the system brightness settings too.
        findViewById<SeekBar>(R.id.seekbar).progress = if (lightState == 4) 255 else minOf(64 * (lightState + 1) - 1, 254)
        PowerPrefs.put("light_level", lightState)
        findViewById<ImageButton>(R.id.iv_check_2).isSelected = PowerPrefs.getBoolean("shock")
        findViewById<ImageButton>(R.id.iv_check_3).isSelected = PowerPrefs.getBoolean("synchro")
        findViewById<ImageButton>(R.id.iv_check_4).isSelected = PowerPrefs.getBoolean("bluetooth")
        findViewById<ImageButton>(R.id.iv_check_5).isSelected = PowerPrefs.getBoolean("screen_rotation")
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is read live from LocationManager rather than from prefs, so the button matches the
        // system even if location was changed outside this screen.
        findViewById<ImageButton>(R.id.iv_check_6).isSelected = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun initData(savedInstanceState: Bundle?) {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtil.setPaddingSmart(this, rlTop)
        StatusBarUtil.setTransparent(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is not checked, so any progress change, whether from a drag or from code,
            // writes system settings and the stored level.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Full scale switches to automatic brightness
                if (progress == 255) {
                    PowerPrefs.put("light_level", 4)
                    // Writing Settings.System needs the app to hold the write-settings permission;
                    // without it putInt throws SecurityException.
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                } else {
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, progress)
                    // Integer division buckets slider values 0..254 into levels 0..3, e.g. 130/64
                    // = 2 and 254/64 = 3, matching the mapping used in refreshControls.
                    PowerPrefs.put("light_level", progress / 64)
                }
            }
            override fun onStartTrackingTouch(p0: SeekBar?) {}
            override fun onStopTrackingTouch(p0: SeekBar?) {}
        })
        ActionHost.bind(findViewById<ImageButton>(R.id.iv_check_2), object : ActionHost.ActionCallback {
            override fun onAction() {
                // Each toggle treats the stored flag as the source of truth: it reads it, stores
                // the inverse and mirrors the new value onto the button's selected state.
                val shock = PowerPrefs.getBoolean("shock")
                // Vibrates for 1500 ms only when turning the option on, as feedback; turning it
                // off is silent.
                if (!shock) (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(1500)
                PowerPrefs.put("shock", !shock)
                findViewById<ImageButton>(R.id.iv_check_2).isSelected = !shock
            }
        })
        ActionHost.bind(findViewById<ImageButton>(R.id.iv_check_3), object : ActionHost.ActionCallback {
            override fun onAction() {
                val synchro = PowerPrefs.getBoolean("synchro")
                PowerPrefs.put("synchro", !synchro)
                findViewById<ImageButton>(R.id.iv_check_3).isSelected = !synchro
            }
        })
        ActionHost.bind(findViewById<ImageButton>(R.id.iv_check_4), object : ActionHost.ActionCallback {
            override fun onAction() {
                val bluetooth = PowerPrefs.getBoolean("bluetooth")
                PowerPrefs.put("bluetooth", !bluetooth)
                findViewById<ImageButton>(R.id.iv_check_4).isSelected = !bluetooth
            }
        })
        ActionHost.bind(findViewById<ImageButton>(R.id.iv_check_5), object : ActionHost.ActionCallback {
            override fun onAction() {
                val rotation = PowerPrefs.getBoolean("screen_rotation")
                // The stored flag is inverted into the system auto-rotate setting: 1 enables
                // rotation when turning on, 0 disables it when turning off.
                if (!rotation) Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
                else Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                PowerPrefs.put("screen_rotation", !rotation)
                findViewById<ImageButton>(R.id.iv_check_5).isSelected = !rotation
            }
        })
        ActionHost.bind(findViewById<ImageButton>(R.id.iv_check_6), object : ActionHost.ActionCallback {
            override fun onAction() {
                // The user must enable or disable GPS in the system location settings; request
                // code 1001 ties the return to onActivityResult.
                var intent = Intent()
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                startActivityForResult(intent, 1001)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored and the provider is queried again, because the settings screen
        // does not report what the user changed.
        if (requestCode == 1001) {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            findViewById<ImageButton>(R.id.iv_check_6).isSelected = enabled
        }
    }
}
