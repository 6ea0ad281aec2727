/*
 * Drives the app from its launcher intent through the consent dialog into MainActivity and checks
 * the home tab, then checks the double-back exit rule. A local backend is started before each test
 * unless the relax.api.host system property is already set. It is stopped afterwards only if this
 * class started it. The launcher activity is looked up from the package's launch intent rather
 * than named directly, so the test follows whatever the manifest declares.
 */
package com.xt.powersave.relaxed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.home.BatteryHomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import server.BackendServer
import java.time.Duration

/**
 * The app from its launcher, as a person starts it: application and launcher activity from the
 * manifest, consent accepted, then the main screen with its home tab.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    /**
     * Stays null when the host property came from outside; stopBackend then leaves both the server
     * and the property untouched.
     */
    private var server: com.sun.net.httpserver.HttpServer? = null

    @Before
    fun startBackend() {
        // The start command runs the backend itself and passes its address.
        if (System.getProperty("relax.api.host") == null) {
            server = BackendServer.start(0)
            // The port is read back from the server's bound address, so the URL matches whatever
            // port was actually taken.
            System.setProperty("relax.api.host", "http://127.0.0.1:${server!!.address.port}/")
        }
    }

    @After
    fun stopBackend() {
        // Clearing the property here, after the stop, keeps a later test from sending requests to
        // a server that no longer runs.
        server?.let { it.stop(0); System.clearProperty("relax.api.host") }
    }

    @Test
    fun launchesThroughConsentToHomeTab() {
        val app = RuntimeEnvironment.getApplication() as RelaxMyApplication
        println("Launched ${app.javaClass.simpleName}")
        // The non-null assertion fails the test if the manifest declares no launcher activity for
        // the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val splash = Robolectric.buildActivity(splashClass, launch).setup().get()
        println("Showing ${splash.javaClass.simpleName} with the consent dialog")

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_agree).performClick()
        assertTrue(Agreement.agreed)
        // Moves the main looper's clock three seconds so the splash's delayed start of the next
        // screen runs; ConsentTest pins that delay to exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // The next activity is only recorded, not launched, so MainActivity is built by hand from
        // the recorded intent.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // single() fails when no fragment or more than one fragment is visible, so this also
        // checks that only the home tab shows.
        val home = (main as FragmentActivity).supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(home is BatteryHomeFragment)
        assertTrue(main.findViewById<View>(R.id.ll_one).isSelected)
        assertFalse(main.findViewById<View>(R.id.ll_two).isSelected)
        println("Showing ${main.javaClass.simpleName}, tab: ${main.findViewById<TextView>(R.id.tv_one).text}")
    }

    @Test
    fun backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        // Consent is set directly so MainActivity opens without passing through the splash.
        Agreement.agreed = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        // The first press only shows the toast and leaves the activity open.
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast())
        // The activity reads the wall clock, so the gap is real time.
        Thread.sleep(2100)
        // More than two seconds after the first press, this counts as a new first press, so the
        // activity stays open.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        // This press comes within two seconds of the previous one, so it finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
