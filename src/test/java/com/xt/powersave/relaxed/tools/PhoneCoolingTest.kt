/*
 * Drives the phone cooling screen with the main looper's clock advanced by hand, so each timed
 * phase can be checked in turn. The start_cooling_time stored in PowerPrefs chooses the path. The
 * full scan writes that time and passes type 1 to the finish page, while a stored time under 30
 * minutes old gives the short path with type 0 and leaves the time unchanged. Packages installed
 * through the shadow package manager feed the app scan, and a sticky battery broadcast supplies
 * the temperature the finish page reports.
 */
package com.xt.powersave.relaxed.tools

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneColingFinshActivity
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneCoolingActivity
import com.xt.powersave.relaxed.ui.phonecool.RelaxPhoneCpuScanBean
import com.xt.powersave.relaxed.util.PowerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Phone cooling: app scan, CPU cooling list, finish page; the short path within 30 minutes. */
@RunWith(RobolectricTestRunner::class)
class PhoneCoolingTest {

    /**
     * A getter returning the main looper's shadow.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun coolingRunsThroughScanAndCpuListToFinishPage() {
        val app = RuntimeEnvironment.getApplication()
        // More user apps than the grid holds: it stops at 24 icons.
        repeat(30) { i ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "test.app$i"
                // Each package gets application info with the same name, so it shows up as an
                // installed app for the scan.
                applicationInfo = ApplicationInfo().apply { packageName = "test.app$i" }
            })
        }
        val controller = Robolectric.buildActivity(RelaxPhoneCoolingActivity::class.java).setup()
        val activity = controller.get()
        // Right after setup the scan view shows, the grid holds its cap of 24 icons, and progress
        // reads 20%.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.al_scan).visibility)
        assertEquals(24, activity.findViewById<RecyclerView>(R.id.ry_app).adapter!!.itemCount)
        assertEquals("20%", activity.findViewById<TextView>(R.id.tV_scan_progress).text.toString())

        // After 2 s the CPU list is visible with 14 rows.
        looper.idleFor(Duration.ofMillis(2000))
        val cpuList = activity.findViewById<RecyclerView>(R.id.ry_phone_cpu)
        assertEquals(View.VISIBLE, cpuList.visibility)
        assertEquals(14, cpuList.adapter!!.itemCount)

        // After another 7 s, 9 s in all, every row is complete, progress is 100% and the finish
        // page has started.
        looper.idleFor(Duration.ofMillis(7000))
        @Suppress("UNCHECKED_CAST")
        val rows = (cpuList.adapter as com.chad.library.adapter.base.BaseQuickAdapter<RelaxPhoneCpuScanBean, *>).data
        assertTrue(rows.all { it.isComplate })
        assertEquals("100%", activity.findViewById<TextView>(R.id.tV_scan_progress).text.toString())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RelaxPhoneColingFinshActivity::class.java.name, next.component!!.className)
        // Type 1 marks the full path, and result code 301 is set for the caller.
        assertEquals(1, next.getIntExtra("type", 0))
        assertEquals(301, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // The full scan stores its start time, so that time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - PowerPrefs.getLong("start_cooling_time") < 60_000)

        // The finish page reports 4 or 5 degrees for a battery above 40 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 450))
        // The temperature extra is in tenths of a degree, so 450 means 45.0 °C.
        val finish = Robolectric.buildActivity(RelaxPhoneColingFinshActivity::class.java, next).setup().get()
        looper.idle()
        val text = finish.findViewById<TextView>(R.id.tv_tem).text.toString()
        assertTrue(text, text == "成功降温4°C" || text == "成功降温5°C")
    }

    @Test
    fun coolingWithin30MinutesSkipsScanAndReportsNothingToDo() {
        // 29 minutes ago is just inside the 30-minute window.
        val cooledAt = System.currentTimeMillis() - 29 * 60 * 1000
        PowerPrefs.put("start_cooling_time", cooledAt)
        val activity = Robolectric.buildActivity(RelaxPhoneCoolingActivity::class.java).setup().get()
        // The short path hides the scan and shows the cooling animation instead.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.al_scan).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lav_cooling).visibility)

        // After 3 s the finish page starts with type 0.
        looper.idleFor(Duration.ofMillis(3000))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RelaxPhoneColingFinshActivity::class.java.name, next.component!!.className)
        // A default of -1 tells an absent extra apart from a real 0.
        assertEquals(0, next.getIntExtra("type", -1))
        assertTrue(activity.isFinishing)
        // The short path does not restart the 30 minutes.
        assertEquals(cooledAt, PowerPrefs.getLong("start_cooling_time"))

        // With type 0 the finish page reports that there is nothing to optimise and hides its tip.
        val finish = Robolectric.buildActivity(RelaxPhoneColingFinshActivity::class.java, next).setup().get()
        looper.idle()
        assertEquals("无可优化项目，稍后再来吧～", finish.findViewById<TextView>(R.id.tv_tem).text.toString())
        assertEquals(View.GONE, finish.findViewById<View>(R.id.tv_tip).visibility)

        // After 30 minutes the full scan runs again.
        PowerPrefs.put("start_cooling_time", System.currentTimeMillis() - 31 * 60 * 1000)
        // 31 minutes ago is just outside the window, so the scan view shows again.
        val later = Robolectric.buildActivity(RelaxPhoneCoolingActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, later.findViewById<View>(R.id.al_scan).visibility)
    }
}
