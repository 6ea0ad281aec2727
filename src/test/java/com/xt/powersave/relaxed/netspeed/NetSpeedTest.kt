/*
 * Runs the network speed feature end to end under Robolectric against a local HTTP server started
 * fresh for each test. The server's address reaches the code under test through a system property
 * that setUp sets and tearDown clears. Tests open the speed tab of MainActivity, start a
 * measurement, wait for the result page and follow the record into the history screen; others
 * cover clearing history, refusing to start without a network, and the averaging and
 * size-formatting helpers. awaitStarted lets real time pass so the background download can
 * progress while the paused main looper is stepped, and layOut forces a layout pass so list rows
 * exist to inspect.
 */
package com.xt.powersave.relaxed.netspeed

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sun.net.httpserver.HttpServer
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.netspeed.NetSpeedBean
import com.xt.powersave.relaxed.ui.netspeed.NetSpeedFinishActivity
import com.xt.powersave.relaxed.ui.netspeed.NetSpeedHistoryActivity
import com.xt.powersave.relaxed.ui.netspeed.NetSpeedHistoryUtils
import com.xt.powersave.relaxed.ui.netspeed.speed.NetworkSpeedInfo
import com.xt.powersave.relaxed.ui.netspeed.speedtest.SizeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.SpeedServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetSpeedTest {

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server.
     */
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        // Paced at 8 MB/s, so the download lasts long enough for live speed updates.
        server = SpeedServer.start(0, 8 * 1024)
        // The URL is built after start because the port is read back from the bound server rather
        // than fixed, so nothing depends on one particular free port.
        System.setProperty("relax.speed.url", "http://127.0.0.1:${server.address.port}/")
    }

    @After
    fun tearDown() {
        // Cleared before the server stops, so no later test sees a URL for a closed port.
        System.clearProperty("relax.speed.url")
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0)
    }

    private fun openSpeedTab(): MainActivity {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views can be found and clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicking ll_three is how the tests reach the speed tab; the idle that follows runs the
        // work this click posts to the main looper, which completes the switch.
        main.findViewById<View>(R.id.ll_three).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Runs the looper with real time passing until an activity of [type] is started. */
    private fun awaitStarted(type: Class<*>, seconds: Long): Intent? {
        // The shadow application records every activity start requested while the test runs.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + seconds * 1000
        // With seconds = 30, this loop makes about 300 passes of roughly 100 ms each before giving
        // up.
        while (System.currentTimeMillis() < deadline) {
            // A real sleep gives background threads, such as the download, wall-clock time to
            // progress, which idling the paused looper alone would not do.
            Thread.sleep(100)
            // Advances the looper's clock by the same 100 ms, so delayed main-thread work, such as
            // periodic speed updates, also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Each pass drains every start recorded so far, and starts for other activities are
            // consumed and discarded, so a later call cannot see them.
            var intent = app.nextStartedActivity
            while (intent != null) {
                if (intent.component?.className == type.name) return intent
                intent = app.nextStartedActivity
            }
        }
        // Null means no matching start within the deadline; noNetworkRefusesToStart relies on
        // this.
        return null
    }

    @Test
    fun speedTestShowsResultAndKeepsItInHistory() {
        val main = openSpeedTab()
        val start = main.findViewById<TextView>(R.id.tv_start)
        // The click starts a measurement; the label check that follows shows the run is in
        // progress.
        start.performClick()
        assertEquals("测速中...", start.text.toString())

        // Allows up to 30 seconds of real time, since the paced download takes a while to finish.
        val result = awaitStarted(NetSpeedFinishActivity::class.java, 30)
        assertNotNull("result page not opened", result)
        // The record travels as a Serializable extra under the key spelled netspeetbean; the cast
        // fails the test if another type is stored.
        val record = result!!.getSerializableExtra("netspeetbean") as NetSpeedBean
        // The download figure is the measured speed as formatted (not a made-up whole number), and
        // the delay a measured number of milliseconds.
        assertTrue(record.downSpeed, Regex("\\d+\\.\\d{2}").matches(record.downSpeed) && record.downSpeed.toDouble() > 0)
        assertTrue(record.nds, record.nds.toDouble() >= 0.0)
        // Once the result page has opened, the button is back at its start label, so another run
        // can begin.
        assertEquals("开始测速", start.text.toString())
        // Exactly one history entry is expected, and creation time matches it to the run just
        // made.
        assertEquals(listOf(record.createTime), NetSpeedHistoryUtils.getHistoryList().map { it.createTime })

        // Building the page from the same intent checks that it shows the record's fields as
        // received.
        val finish = Robolectric.buildActivity(NetSpeedFinishActivity::class.java, result).setup().get()
        assertEquals(record.downSpeed, finish.findViewById<TextView>(R.id.tv_down_speed).text.toString())
        assertEquals(record.createTime, finish.findViewById<TextView>(R.id.tv_create_time).text.toString())

        // The history screen is reached through the main page's history icon, then built from the
        // intent that click started.
        main.findViewById<View>(R.id.iv_history).performClick()
        val historyIntent = awaitStarted(NetSpeedHistoryActivity::class.java, 2)
        val history = Robolectric.buildActivity(NetSpeedHistoryActivity::class.java, historyIntent).setup().get()
        // Row 0 only exists after a layout pass, which layOut forces on the recycler.
        val row = layOut(history.findViewById(R.id.recycler_view)).getChildAt(0)
        assertEquals(record.downSpeed, row.findViewById<TextView>(R.id.tv_downSpeed).text.toString())
        assertEquals(record.createTime, row.findViewById<TextView>(R.id.tv_createTime).text.toString())
    }

    @Test
    fun historyIsClearedOnlyAfterConfirm() {
        // One entry is seeded directly, so the history screen opens with data.
        NetSpeedHistoryUtils.addNetSpeed(NetSpeedBean().apply { createTime = "2024-05-01 10:00"; downSpeed = "12.00" })
        val history = Robolectric.buildActivity(NetSpeedHistoryActivity::class.java).setup().get()
        val delete = history.findViewById<View>(R.id.iv_delete)
        // The delete icon is shown while the history has entries.
        assertEquals(View.VISIBLE, delete.visibility)

        delete.performClick()
        // Cancel in the confirmation dialog must leave the entry in place.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(1, NetSpeedHistoryUtils.getHistoryList().size)

        // Past the one-second double-click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        delete.performClick()
        // Confirm clears the stored history; the screen must then hide the icon and switch the
        // list to its empty view.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals(0, NetSpeedHistoryUtils.getHistoryList().size)
        assertEquals(View.GONE, delete.visibility)
        val recycler = layOut(history.findViewById(R.id.recycler_view))
        val adapter = recycler.adapter as BaseQuickAdapter<*, *>
        assertTrue(adapter.data.isEmpty() && adapter.hasEmptyView())
    }

    @Test
    fun noNetworkRefusesToStart() {
        val main = openSpeedTab()
        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network is how the shadow connectivity manager reports that there is no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val start = main.findViewById<TextView>(R.id.tv_start)
        start.performClick()
        // The refusal is shown as a toast, the label stays at its start text, and no result page
        // opens within a second.
        assertEquals("当前无网络，请连接网络", ShadowToast.getTextOfLatestToast())
        assertEquals("开始测速", start.text.toString())
        assertEquals(null, awaitStarted(NetSpeedFinishActivity::class.java, 1))
    }

    @Test
    fun averageSpeedAndSizeUnits() {
        val info = NetworkSpeedInfo()
        // A fresh info object has no samples, and for that case getAvgSpeed returns -1.
        assertEquals(-1L, info.getAvgSpeed())
        // 100 KB in 100 ms and 100 KB in 400 ms: 200 KB in half a second is 400 KB/s.
        info.tmpBytesList.addAll(listOf(102400L, 102400L))
        info.tmpDurList.addAll(listOf(100L, 400L))
        assertEquals(400L, info.getAvgSpeed())

        // Inputs are kilobytes, and each step divides by 1024: 0 stays 0 B, 512 is 512 KB, 2048 is
        // 2 MB and 3145728 is 3 GB.
        val units = listOf(0L, 512L, 2048L, 3L * 1024 * 1024).map { SizeUtils.formartkbSize(it) }
        assertEquals(listOf("B", "KB", "MB", "GB"), units.map { it.unit })
        assertEquals(listOf(0.0, 512.0, 2.0, 3.0), units.map { it.value })
        // formatDouble keeps two decimals, padding 2.5 to 2.50, which is the same shape the
        // download speed pattern above expects.
        assertEquals("2.50", SizeUtils.formatDouble(2.5))
    }

    private fun layOut(recycler: RecyclerView): RecyclerView {
        // Exact 1080 by 1920 specs give the recycler a fixed size, so how many rows get laid out
        // does not depend on the default display.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler
    }
}
