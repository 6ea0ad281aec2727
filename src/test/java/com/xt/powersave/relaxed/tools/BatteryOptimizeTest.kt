/*
 * Checks the battery optimisation screen, which changes system settings and PowerPrefs in timed
 * steps, then checks the finish page's two buttons and the charging history screen. The first test
 * replaces RxJava's computation scheduler with a TestScheduler, so the timed steps move only when
 * the test advances time, and resetRx restores the default handlers after each test. System
 * settings are written and read back through Robolectric's content resolver. Battery state reaches
 * the history screen through a sticky ACTION_BATTERY_CHANGED broadcast.
 */
package com.xt.powersave.relaxed.tools

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.home.RelaxChargingHistoryActivity
import com.xt.powersave.relaxed.ui.home.RelaxOptFinishActivity
import com.xt.powersave.relaxed.ui.home.RelaxOptimizeBatteryActivity
import com.xt.powersave.relaxed.ui.home.RelaxPhoneDetailActivity
import com.xt.powersave.relaxed.util.ChargeDayStore
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.view.BatteryPower3View
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Battery optimisation steps, its finish page, and the charging history calendar. */
@RunWith(RobolectricTestRunner::class)
class BatteryOptimizeTest {

    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun optimisationWritesEachSettingThenOpensFinishPage() {
        val scheduler = TestScheduler()
        // Every request for the computation scheduler now gets this scheduler, so delayed
        // emissions wait for triggerActions or advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val resolver = app.contentResolver
        // Starting values the optimisation is expected to change: brightness 200, auto-rotation
        // on, four feature flags on and light level 3.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        listOf("screen_rotation", "synchro", "shock", "bluetooth").forEach { PowerPrefs.put(it, true) }
        PowerPrefs.put("light_level", 3)

        val activity = Robolectric.buildActivity(RelaxOptimizeBatteryActivity::class.java).setup().get()
        // triggerActions runs only work due at time zero, and the idle then runs whatever that
        // work posted to the main thread.
        scheduler.triggerActions()
        shadowOf(Looper.getMainLooper()).idle()
        // The first step sets the screen-off timeout to 15000 ms and leaves brightness untouched.
        assertEquals(15000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))

        // At 4000 ms the remaining settings have been written, but the activity is still open.
        scheduler.advanceTimeBy(4000, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(63, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(0, PowerPrefs.getInt("light_level", 3))
        listOf("screen_rotation", "synchro", "shock", "bluetooth").forEach {
            assertFalse(it, PowerPrefs.getBoolean(it, true))
        }
        assertFalse(activity.isFinishing)

        // After 800 ms more, 4800 ms in all, the finish page has started and this activity is
        // finishing.
        scheduler.advanceTimeBy(800, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RelaxOptFinishActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun finishPageButtonsOpenHistoryAndDetail() {
        val targets = mapOf(R.id.tv_history to RelaxChargingHistoryActivity::class.java,
            R.id.tv_detail to RelaxPhoneDetailActivity::class.java)
        for ((button, target) in targets) {
            // Each button gets a fresh finish page, since every click finishes the activity.
            val finish = Robolectric.buildActivity(RelaxOptFinishActivity::class.java).setup().get()
            finish.findViewById<TextView>(button).performClick()
            val started = shadowOf(finish).nextStartedActivityForResult
            assertEquals(target.name, started.intent.component!!.className)
            // Both buttons use the same request code.
            assertEquals(888, started.requestCode)
            assertTrue(finish.isFinishing)
        }
    }

    @Test
    fun historyShowsMonthGridWithLeadingBlanksAndChargeDays() {
        val now = Calendar.getInstance()
        // The clone set to day 1 keeps the current month and time of day, and the second record
        // lands a day later, on the 2nd.
        val first = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        ChargeDayStore.saveChargeRecord(first.timeInMillis, 30)
        ChargeDayStore.saveChargeRecord(first.timeInMillis + 24 * 3600_000L, 80)

        // Sent before the screen opens: its first estimate must already use the level.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        val activity = Robolectric.buildActivity(RelaxChargingHistoryActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Calendar months are zero-based, hence the +1; the label counts the 2 charge days saved
        // above.
        assertEquals("${now[Calendar.MONTH] + 1}月健康充电2天",
            activity.findViewById<TextView>(R.id.tv_month).text.toString())
        // Level 40 of scale 100 shows as 40% and as progress 40 on the battery view.
        assertEquals("40%", activity.findViewById<TextView>(R.id.tv_percent).text.toString())
        assertEquals(40, activity.findViewById<BatteryPower3View>(R.id.battery3).progress)
        assertEquals("预计需要10小时0分钟充满", activity.findViewById<TextView>(R.id.tv_time).text.toString())

        val grid = activity.findViewById<RecyclerView>(R.id.recycle_view)
        @Suppress("UNCHECKED_CAST")
        val cells = (grid.adapter as BaseQuickAdapter<Int, *>).data
        // Columns run Sunday to Saturday: the 1st sits in its weekday's column.
        val blanks = first[Calendar.DAY_OF_WEEK] - 1
        // Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4, so three -1 cells come before days
        // 1 through the month's last day.
        assertEquals(List(blanks) { -1 } + (1..now.getActualMaximum(Calendar.DAY_OF_MONTH)), cells)
        // The !! fails the test if the position has no bound view holder.
        fun cell(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.tv_day)
        // The cells at blanks and blanks + 1 are the 1st and 2nd, both with charge records; the
        // 3rd has none and stays unselected.
        assertTrue(cell(blanks).isSelected)
        assertTrue(cell(blanks + 1).isSelected)
        assertFalse(cell(blanks + 2).isSelected)
    }
}
