/*
 * Tests the modes page, reached by selecting tab 1, and the custom brightness screen. Each preset
 * row opens ModeSelectDialog. Confirming writes brightness and rotation, sets the stored toggle
 * preferences and selects that row's icon, while cancelling keeps the stored mode. The
 * WRITE_SETTINGS app op decides access; when access is refused, a row tap asks through
 * PermissionDialog and waits for the result of the system screen before going on. Clicks advance
 * the main looper two seconds first, so the click guard lets them through.
 */
package com.xt.powersave.relaxed.modes

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.google.android.material.tabs.TabLayout
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.dialog.ModeSelectDialog
import com.xt.powersave.relaxed.dialog.PermissionDialog
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.home.RelaxModeCustomActivity
import com.xt.powersave.relaxed.util.PowerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The modes tab (MainActivity → BatteryHomeFragment → page 1, PowerModeFragment): preset modes
 * through ModeSelectDialog, the custom screen, and the write-settings permission they need.
 */
@RunWith(RobolectricTestRunner::class)
class PowerModesTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val resolver get() = app.contentResolver
    private lateinit var main: MainActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What the system's write-settings screen decides (Settings.System.canWrite reads it). */
    private fun writeSettings(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    /**
     * Settings.System.getInt without a default throws if the setting was never written.
     */
    private fun system(name: String) = Settings.System.getInt(resolver, name)

    /** Opens the app's home and turns to its modes tab as a user would. */
    private fun openModes() {
        Agreement.agreed = true
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Selecting the tab is what turns the pager; the test never moves the pager directly.
        main.findViewById<TabLayout>(R.id.tab_mode).getTabAt(1)!!.select()
        idle()
    }

    /** Clicks past the one-second double-click guard. */
    private fun click(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        main.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Ordered as modes 1 to 4, so a list such as false, false, false, true means mode 4 is
     * selected.
     */
    private fun selectedModes() = listOf(R.id.image_mode1, R.id.image_mode2, R.id.image_mode3, R.id.image_mode4)
        .map { main.findViewById<ImageView>(it).isSelected }

    /** The first started activity that [match] accepts, skipping others (the location settings). */
    private fun started(match: (Intent) -> Boolean): Intent {
        // Consumes recorded starts in order; unmatched ones are dropped and cannot be checked
        // later, and an empty queue fails the test.
        while (true) {
            val next = shadowOf(main).nextStartedActivity ?: throw AssertionError("not started")
            if (match(next)) return next
        }
    }

    private fun chooseInDialog(row: Int, confirm: Boolean = true) {
        click(row)
        // The cast fails when the row showed some other dialog, such as PermissionDialog.
        val dialog = ShadowDialog.getLatestDialog() as ModeSelectDialog
        dialog.findViewById<View>(if (confirm) R.id.tv_sure else R.id.tv_cancel).performClick()
        idle()
        // Either button closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun presetModeWritesItsSettingsAndSelectsItsIcon() {
        // The starting values differ from mode 4's, so every assertion after choosing mode 4 shows
        // a change.
        writeSettings(true)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        PowerPrefs.put("shock", true)
        PowerPrefs.put("bluetooth", true)
        openModes()

        chooseInDialog(R.id.ll_mode4)
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE))
        // Mode 4 writes manual brightness 63 and rotation off, stores light_level 0 and clears the
        // shock, bluetooth and screen_rotation preferences.
        assertEquals(63, system(Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(4, PowerPrefs.getInt("mode_type"))
        assertEquals(0, PowerPrefs.getInt("light_level"))
        assertFalse(PowerPrefs.getBoolean("shock") || PowerPrefs.getBoolean("bluetooth") || PowerPrefs.getBoolean("screen_rotation"))
        assertEquals(listOf(false, false, false, true), selectedModes())

        chooseInDialog(R.id.ll_mode2)
        // Mode 2 switches to automatic brightness, stores light_level 4 and turns shock on.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(4, PowerPrefs.getInt("light_level"))
        assertTrue(PowerPrefs.getBoolean("shock"))
        assertEquals(listOf(false, true, false, false), selectedModes())

        // Cancelling the dialog keeps the mode.
        chooseInDialog(R.id.ll_mode3, confirm = false)
        // After cancelling mode 3, mode_type still reads 2.
        assertEquals(2, PowerPrefs.getInt("mode_type"))
        assertEquals(listOf(false, true, false, false), selectedModes())
    }

    @Test
    fun returningFromCustomScreenStoresModeOne() {
        writeSettings(true)
        PowerPrefs.put("mode_type", 3)
        openModes()
        // A stored mode 3 selects the third icon as the page opens.
        assertEquals(listOf(false, false, true, false), selectedModes())
        click(R.id.ll_mode1)
        val custom = started { it.component?.className == RelaxModeCustomActivity::class.java.name }
        // Returning with RESULT_CANCELED still stores mode 1 and selects its icon, so the result
        // code is not what decides it.
        shadowOf(main).receiveResult(custom, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, PowerPrefs.getInt("mode_type"))
        assertEquals(listOf(true, false, false, false), selectedModes())
    }

    @Test
    fun customSeekBarEndsAreAutomaticAndBrightestManual() {
        writeSettings(true)
        // The brightest manual level must come back as manual, not as the automatic end.
        PowerPrefs.put("light_level", 3)
        // Opened with light_level 3, the bar stands at 254, and the screen writes 254 in manual
        // mode while light_level stays 3.
        val custom = Robolectric.buildActivity(RelaxModeCustomActivity::class.java).setup().get()
        val bar = custom.findViewById<SeekBar>(R.id.seekbar)
        assertEquals(254, bar.progress)
        assertEquals(3, PowerPrefs.getInt("light_level"))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(254, system(Settings.System.SCREEN_BRIGHTNESS))

        // The top end, 255, means automatic: light_level becomes 4 and the system switches to
        // automatic brightness.
        bar.progress = 255
        assertEquals(4, PowerPrefs.getInt("light_level"))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE))

        // The bottom end writes manual brightness 0 and stores light_level 0.
        bar.progress = 0
        assertEquals(0, PowerPrefs.getInt("light_level"))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(0, system(Settings.System.SCREEN_BRIGHTNESS))

        // Reopened after choosing automatic, the bar stands at its automatic end.
        PowerPrefs.put("light_level", 4)
        // With light_level 4 stored, the reopened bar starts at 255.
        val again = Robolectric.buildActivity(RelaxModeCustomActivity::class.java).setup().get()
        assertEquals(255, again.findViewById<SeekBar>(R.id.seekbar).progress)
    }

    @Test
    fun refusedWriteSettingsAppliesNothingUntilGranted() {
        writeSettings(false)
        openModes()
        // Without access, the row tap shows PermissionDialog instead of the mode dialog.
        click(R.id.ll_mode3)
        val ask = ShadowDialog.getLatestDialog() as PermissionDialog
        ask.findViewById<View>(R.id.tv_permission_confirm).performClick()
        val request = started { it.action == Settings.ACTION_MANAGE_WRITE_SETTINGS }

        // Back from the system screen still refused: a toast, no mode dialog, no mode stored.
        ShadowDialog.reset()
        // Still refused on return: a toast appears, and no dialog follows.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("此功能需要开启权限才可使用", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() == null)
        // No mode is stored, mode_type reads 0 and no icon is selected.
        assertEquals(0, PowerPrefs.getInt("mode_type"))
        assertEquals(listOf(false, false, false, false), selectedModes())

        // Asked again and granted there, the waiting tap continues to the mode dialog.
        click(R.id.ll_mode3)
        (ShadowDialog.getLatestDialog() as PermissionDialog).findViewById<View>(R.id.tv_permission_confirm).performClick()
        val again = started { it.action == Settings.ACTION_MANAGE_WRITE_SETTINGS }
        // Access is granted before the result is delivered, so the waiting tap goes straight on to
        // ModeSelectDialog without another row click.
        writeSettings(true)
        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null)
        idle()
        (ShadowDialog.getLatestDialog() as ModeSelectDialog).findViewById<View>(R.id.tv_sure).performClick()
        idle()
        // Confirming that dialog stores mode 3 and selects its icon.
        assertEquals(3, PowerPrefs.getInt("mode_type"))
        assertEquals(listOf(false, false, true, false), selectedModes())
    }
}
