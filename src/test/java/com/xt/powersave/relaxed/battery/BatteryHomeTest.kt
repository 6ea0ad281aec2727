/*
 * Tests the battery page of the home tab by sending sticky ACTION_BATTERY_CHANGED broadcasts and
 * reading back the views, stored preferences and system settings. The battery helper fixes scale
 * 100, voltage 4200 and temperature 305 in every broadcast, so only level, plug state and health
 * change between cases. Clicks first advance the main looper two seconds to get past the click
 * guard. The WRITE_SETTINGS app op decides whether toggles may reach the system. Activities the
 * screens start are captured from their shadows and built by hand, which is how the charging,
 * warning and health screens are reached.
 */
package com.xt.powersave.relaxed.battery

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.home.BatteryHealthyActivity
import com.xt.powersave.relaxed.ui.home.BatteryHomeFragment
import com.xt.powersave.relaxed.ui.home.RelaxBatteryLifeWarnActivity
import com.xt.powersave.relaxed.ui.home.RelaxChargingPowerActivity
import com.xt.powersave.relaxed.ui.home.RelaxOptimizeBatteryActivity
import com.xt.powersave.relaxed.util.ChargeDayStore
import com.xt.powersave.relaxed.util.PowerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/**
 * The battery page of the home tab (MainActivity → BatteryHomeFragment → page 0), fed by sent
 * battery broadcasts: status and estimates, quick toggles, warning → health page, charging page.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryHomeTest {

    /**
     * A getter, so each access asks Robolectric for the current application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned by openHome or by the recreate test; a test that reads it before either one throws.
     */
    private lateinit var main: MainActivity

    /**
     * Runs only tasks already due on the main looper and does not move its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends the sticky battery broadcast the view model listens to. */
    private fun battery(level: Int, plugged: Int, health: Int = BatteryManager.BATTERY_HEALTH_GOOD) {
        // Sticky, so a receiver registered later, such as when openHome builds the page, still
        // gets the last battery state on registration.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305).putExtra(BatteryManager.EXTRA_HEALTH, health)
        )
        // Delivery is posted to the main looper; idling here is what updates the views before the
        // assertions read them.
        idle()
    }

    private fun openHome() {
        // Consent is stored directly so MainActivity opens as it does for a returning user.
        Agreement.agreed = true
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun image(id: Int) = main.findViewById<ImageView>(id)

    /** Clicks as a person would, past the one-second double-click guard. */
    private fun click(a: Activity, id: Int) {
        // Moving the clock two seconds past the previous click keeps the one-second guard from
        // swallowing this one; each click therefore also moves the clock forward two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        a.findViewById<View>(id).performClick()
        idle()
    }

    /** What Settings.System.canWrite answers: the WRITE_SETTINGS app op. */
    private fun canWrite(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    /**
     * Reads the resource id the shown drawable was created from, so icons are compared by resource
     * rather than by their pixels.
     */
    private fun resId(v: ImageView) = shadowOf(v.drawable).createdFromResId

    @Test
    fun statusAndEstimatesFollowBatteryBroadcasts() {
        // The current is negative here, yet the page shows 450mA, so only its size is displayed.
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450000)
        // Sent before the activity exists, so the sticky state is already in place when the page
        // registers.
        battery(55, BatteryManager.BATTERY_PLUGGED_AC)
        openHome()
        // Sent again once the page is live, so the asserted text comes from a broadcast delivered
        // to the running page.
        battery(55, BatteryManager.BATTERY_PLUGGED_AC)
        assertEquals("55%", text(main, R.id.tv_battery_level))
        assertEquals("55", text(main, R.id.tv_electricity_top))
        assertEquals("4.20V", text(main, R.id.tv_voltage))
        assertEquals("30.5", text(main, R.id.tv_temp))
        // The temperature also lands in the RelaxACConfig instance, not only in the view.
        assertEquals(30.5f, RelaxACConfig.getInstance().getTemperature())
        assertEquals("450mA", text(main, R.id.tv_electricity))
        assertEquals(R.mipmap.ic_battery_three, resId(image(R.id.iv_electricity)))
        // At 55% on AC, 45 points remain; at the ten minutes per point these assertions imply,
        // that is 450 minutes, shown as 7 hours 30 minutes.
        assertEquals("预计需要7小时30分钟充满", text(main, R.id.tv_time))
        assertEquals("7小时30分钟", text(main, R.id.tv_time1))

        // 40% left at 10 minutes a percent is 400 minutes: float error must not cost a minute.
        battery(40, 0)
        assertEquals("40%", text(main, R.id.tv_battery_level))
        assertEquals("预计可用6小时40分钟", text(main, R.id.tv_time))
        // The icon steps with the level: 40 gives ic_battery_two, 55 gives three and 100 gives
        // four.
        assertEquals(R.mipmap.ic_battery_two, resId(image(R.id.iv_electricity)))

        battery(100, 0)
        // At 100% the time line shows the full message instead of an estimate.
        assertEquals("已充满", text(main, R.id.tv_time))
        assertEquals(R.mipmap.ic_battery_four, resId(image(R.id.iv_electricity)))
    }

    @Test
    fun chargingPageOpensOnSecondPlugInAndClosesOnUnplug() {
        // The home opens unplugged; one plug-in while it is open does not start the charging page,
        // as the next assertion shows.
        battery(50, 0)
        openHome()
        battery(50, BatteryManager.BATTERY_PLUGGED_USB)
        assertNull(shadowOf(main).nextStartedActivity)

        battery(50, 0)
        // Unplug and then plug again: this second plug-in is the one that starts
        // RelaxChargingPowerActivity.
        battery(50, BatteryManager.BATTERY_PLUGGED_USB)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(RelaxChargingPowerActivity::class.java.name, started.component!!.className)

        // Building the charging activity from the captured intent is what raises the open count
        // and records today's day.
        val charging = Robolectric.buildActivity(RelaxChargingPowerActivity::class.java, started).setup().get()
        idle()
        assertEquals(1, PowerPrefs.getInt("open_power_charging_count"))
        // After one open, the stored day list holds only today's day of the month.
        assertEquals(listOf(Calendar.getInstance()[Calendar.DAY_OF_MONTH]), ChargeDayStore.getDays())
        assertEquals("50%", text(charging, R.id.tv_electricity))
        // 50 points at ten minutes each give 500 minutes, shown as 8 hours 20 minutes.
        assertEquals("8小时20分钟", text(charging, R.id.tv_available_time))
        assertEquals("充电预估", text(charging, R.id.tv_tip))
        assertFalse(charging.isFinishing)

        battery(50, 0)
        // Unplugging while the charging page is open finishes it with result code 401.
        assertTrue(charging.isFinishing)
        assertEquals(401, shadowOf(charging).resultCode)
    }

    @Test
    fun togglesStoreStateAndWriteSettingsOnlyWithSynchro() {
        // Write access is granted up front, so in the first block only the synchro switch keeps
        // toggles away from the system settings.
        canWrite(true)
        val resolver = app.contentResolver
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 10)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.disable()
        // A stored mode of 3 lets the test see a toggle tap reset mode_type.
        PowerPrefs.put("mode_type", 3)
        openHome()

        // Synchro off: only the stored state and the icons change.
        click(main, R.id.image_1)
        // The first brightness tap moves light_level from 0 to 1, and the icon's drawable level
        // follows it, while the system brightness stays at 10.
        assertEquals(1, PowerPrefs.getInt("light_level"))
        assertEquals(1, image(R.id.image_1).drawable.level)
        assertEquals(10, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        // The same tap clears the stored preset mode to 0.
        assertEquals(0, PowerPrefs.getInt("mode_type", 3))
        click(main, R.id.image_5)
        assertTrue(PowerPrefs.getBoolean("screen_rotation") && image(R.id.image_5).isSelected)
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
        click(main, R.id.image_4)
        assertTrue(PowerPrefs.getBoolean("bluetooth") && image(R.id.image_4).isSelected)
        // The preference and icon say on, but the adapter stays disabled, since synchro is still
        // off.
        assertFalse(adapter.isEnabled)

        // Synchro on: the system follows.
        click(main, R.id.image_3)
        // From here on, toggle taps also write to the system.
        assertTrue(PowerPrefs.getBoolean("synchro") && image(R.id.image_3).isSelected)
        click(main, R.id.image_1)
        assertEquals(2, image(R.id.image_1).drawable.level)
        // Level 2 writes brightness 191 in manual mode.
        assertEquals(191, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        click(main, R.id.image_1)
        click(main, R.id.image_1)
        // Two more taps reach level 4, which sets automatic brightness instead of a manual value.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
            Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        click(main, R.id.image_1)
        // One tap past level 4 goes back to level 0, which writes 63 in manual mode.
        assertEquals(0, PowerPrefs.getInt("light_level"))
        assertEquals(0, image(R.id.image_1).drawable.level)
        assertEquals(63, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        click(main, R.id.image_5)
        assertFalse(PowerPrefs.getBoolean("screen_rotation") || image(R.id.image_5).isSelected)
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
        click(main, R.id.image_4)
        // The bluetooth preference is already on from earlier, so the first tap turns it off and
        // the second turns it on, which now enables the adapter.
        click(main, R.id.image_4)
        assertTrue(PowerPrefs.getBoolean("bluetooth") && adapter.isEnabled)

        // Vibration buzzes only when switched on.
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        click(main, R.id.image_2)
        assertTrue(PowerPrefs.getBoolean("shock") && image(R.id.image_2).isSelected)
        // Switching vibration on runs the vibrator for 1500 ms.
        assertEquals(1500L, vibrator.milliseconds)
        click(main, R.id.image_2)
        assertFalse(PowerPrefs.getBoolean("shock") || image(R.id.image_2).isSelected)

        click(main, R.id.image_6)
        // image_6 starts the system location settings instead of toggling anything.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
        click(main, R.id.rl_dcycjc)
        assertEquals(RelaxOptimizeBatteryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        click(main, R.id.image_mode)
        // The mode button turns the home's ViewPager to page 1.
        assertEquals(1, main.findViewById<ViewPager>(R.id.vp_content).currentItem)
    }

    @Test
    fun writeSettingsAskedOnceThenRefusalRemembered() {
        // Without the app op, the brightness tap shows PermissionDialog and light_level stays 0.
        canWrite(false)
        openHome()
        click(main, R.id.image_1)
        val dialog = ShadowDialog.getLatestDialog() as PermissionDialog
        assertTrue(dialog.isShowing)
        assertEquals(0, PowerPrefs.getInt("light_level"))

        // Confirm goes to the system screen; a grant there runs the waiting toggle.
        dialog.findViewById<View>(R.id.tv_permission_confirm).performClick()
        // The confirm button starts the system's write-settings screen with this action.
        val request = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.action)
        canWrite(true)
        // The result code is RESULT_CANCELED even though access was granted, and the waiting tap
        // still runs, so the grant is checked on return rather than read from the code.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, PowerPrefs.getInt("light_level"))

        // Cancel is remembered: later taps only show a toast.
        canWrite(false)
        // The rotation tap asks again; its cancel button stores isRefuse.
        click(main, R.id.image_5)
        (ShadowDialog.getLatestDialog() as PermissionDialog).findViewById<View>(R.id.tv_permission_cancel).performClick()
        assertTrue(PowerPrefs.getBoolean("isRefuse"))
        // Clears Robolectric's record of dialogs, so the null check below proves that no new
        // dialog opened.
        ShadowDialog.reset()
        click(main, R.id.image_1)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("请到设置-应用-权限管理中开启修改系统设置权限", ShadowToast.getTextOfLatestToast())
        // After refusal the taps give only the toast; light_level and screen_rotation keep their
        // earlier values.
        assertEquals(1, PowerPrefs.getInt("light_level"))
        assertFalse(PowerPrefs.getBoolean("screen_rotation"))
    }

    @Test
    fun recreatedMainKeepsOneHomeWhosePageReachesIt() {
        Agreement.agreed = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Destroys and rebuilds the activity; exactly one home afterwards shows the rebuilt
        // activity does not add a second one next to the restored fragment.
        controller.recreate()
        idle()
        main = controller.get()
        val homes = main.supportFragmentManager.fragments.filterIsInstance<BatteryHomeFragment>()
        assertEquals(1, homes.size)
        assertTrue(homes[0].isVisible)
        // The mode button still turns the pager, so the page reaches the home that is actually
        // shown.
        click(main, R.id.image_mode)
        assertEquals(1, main.findViewById<ViewPager>(R.id.vp_content).currentItem)
    }

    @Test
    fun warningLeadsToHealthPageWithItsThreeBranches() {
        // This stored count is what the health page shows as the charge count.
        PowerPrefs.put("open_power_charging_count", 3)
        battery(60, 0)
        openHome()
        click(main, R.id.rl_dcyj)
        val warnIntent = shadowOf(main).nextStartedActivity
        assertEquals(RelaxBatteryLifeWarnActivity::class.java.name, warnIntent.component!!.className)
        val warn = Robolectric.buildActivity(RelaxBatteryLifeWarnActivity::class.java, warnIntent).setup().get()
        // The check button on the warning page starts the health page and finishes the warning
        // page.
        click(warn, R.id.tv_jiance)
        val healthIntent = shadowOf(warn).nextStartedActivity
        assertEquals(BatteryHealthyActivity::class.java.name, healthIntent.component!!.className)
        assertTrue(warn.isFinishing)

        val health = Robolectric.buildActivity(BatteryHealthyActivity::class.java, healthIntent).setup().get()
        idle()
        // With plug 0 the percent line uses the discharging wording; on AC it switches to the
        // charging wording, as the last assertion shows.
        assertEquals("正在放电：60%", text(health, R.id.tv_percent))
        fun bg() = (health.findViewById<View>(R.id.ll_health).background as GradientDrawable).color!!.defaultColor
        assertEquals("优秀", text(health, R.id.tv_health))
        assertEquals("3次", text(health, R.id.tv_charging_count))
        assertEquals("4.20V", text(health, R.id.tv_voltage))
        assertEquals("30.5°C", text(health, R.id.tv_temp))
        assertEquals(0xFF43A047.toInt(), bg())

        // COLD health still gives the same background color and icon as GOOD, while the page stays
        // open and follows the broadcast.
        battery(61, 0, BatteryManager.BATTERY_HEALTH_COLD)
        assertEquals("良好", text(health, R.id.tv_healthy_state))
        assertEquals(0xFF43A047.toInt(), bg())
        assertEquals(R.mipmap.iv_battery_healthy_zan, resId(health.findViewById(R.id.iv_healthy)))

        // OVERHEAT changes the health word, the background color and the icon.
        battery(62, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_OVERHEAT)
        assertEquals("较差", text(health, R.id.tv_health))
        assertEquals(0xFFD32F2F.toInt(), bg())
        assertEquals(R.mipmap.iv_battery_healthy_zan_red, resId(health.findViewById(R.id.iv_healthy)))
        assertEquals("正在充电：62%", text(health, R.id.tv_percent))
    }
}
