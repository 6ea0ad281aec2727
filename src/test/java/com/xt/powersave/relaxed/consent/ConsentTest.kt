/*
 * Runs the splash's consent flow and the agreement web page against a local HttpServer that each
 * test starts on a free port and passes through the relax.api.host system property. Network
 * replies arrive on OkHttp threads, so waitFor polls the main looper with short sleeps until a
 * condition holds, for up to five seconds. Delayed screen starts are checked by moving the
 * looper's clock in steps. Agreement pages receive a preference key, and the tests show them
 * either reading the stored URL or fetching the list first.
 */
package com.xt.powersave.relaxed.consent

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.app.RelaxMyApplication
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.splash.SplashActivityZs
import com.xt.powersave.relaxed.ui.web.RelaxH5Activity
import com.xt.powersave.relaxed.util.PowerPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import java.time.Duration

/**
 * Consent at first start (splash + agreement dialog) and the agreement pages (RelaxH5Activity),
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /**
     * Replaced in each test; base ends with a slash, so page paths are appended directly.
     */
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun startBackend() {
        server = BackendServer.start(0)
        base = "http://127.0.0.1:${server.address.port}/"
        // Set before any activity is built, so requests made during setup go to this server.
        System.setProperty("relax.api.host", base)
    }

    @After
    fun stopBackend() {
        server.stop(0)
        System.clearProperty("relax.api.host")
    }

    /** Runs main-looper work until [done] holds; network replies arrive on OkHttp threads. */
    private fun waitFor(done: () -> Boolean) {
        // Wall-clock deadline; each pass sleeps 20 ms so background threads can post, then runs
        // whatever reached the main looper.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            looper.idle()
        }
        // Checked once more, so a timeout fails here instead of letting the test go on.
        assertTrue(done())
    }

    @Test
    fun firstStartAgreeSavesConsentStoresUrlsAndOpensMainAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(SplashActivityZs::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // The agreement list the splash fetched is stored under the four keys.
        waitFor { PowerPrefs.getString("detailed_list_agreement").isNotEmpty() }
        // Stored URLs are the server base plus fixed paths, so they change with each run's port.
        assertEquals("${base}pages/privacy.html", PowerPrefs.getString("privacy_agreement"))
        assertEquals("${base}pages/user.html", PowerPrefs.getString("user_agreement"))
        assertEquals("${base}pages/sdk-list.html", PowerPrefs.getString("sdk_list_agreement"))
        assertEquals("${base}pages/detailed-list.html", PowerPrefs.getString("detailed_list_agreement"))

        // The two links in the consent text are real click spans opening the agreement pages.
        val text = dialog.findViewById<TextView>(R.id.tv_agreement)
        // LinkMovementMethod is what lets a TextView pass taps to its ClickableSpans.
        assertTrue(text.movementMethod is LinkMovementMethod)
        val links = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        assertEquals(2, links.size)
        links[0].onClick(text)
        val page = app.nextStartedActivity
        assertEquals(RelaxH5Activity::class.java.name, page.component!!.className)
        // The page gets the preference key rather than a URL, plus type 1; the page tests below
        // show it resolving the key itself.
        assertEquals("privacy_agreement", page.getStringExtra("url"))
        assertEquals(1, page.getIntExtra("type", 0))
        links[1].onClick(text)
        assertEquals("user_agreement", app.nextStartedActivity.getStringExtra("url"))

        // Opening the links alone does not store consent.
        assertFalse(Agreement.agreed)
        dialog.findViewById<TextView>(R.id.tv_agree).performClick()
        assertTrue(Agreement.agreed)
        assertFalse(dialog.isShowing)

        // At 2900 ms nothing has started; the next 100 ms reach 3000 ms and MainActivity starts,
        // pinning the delay after the agree click.
        looper.idleFor(Duration.ofMillis(2900))
        assertNull(app.nextStartedActivity)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun disagreeClosesTheSplashWithoutConsent() {
        val splash = Robolectric.buildActivity(SplashActivityZs::class.java).setup().get()
        // Cancel finishes the splash, and four seconds later nothing has started, so no delayed
        // start is pending.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_cancel).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(Agreement.agreed)
        looper.idleFor(Duration.ofSeconds(4))
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun laterStartSkipsTheDialog() {
        // With consent stored, the splash shows no dialog and still starts MainActivity after
        // three seconds.
        Agreement.agreed = true
        val splash = Robolectric.buildActivity(SplashActivityZs::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    /**
     * Passes a preference key as the url extra, the same way the consent links do.
     */
    private fun openPage(key: String): WebView {
        val intent = Intent(RelaxMyApplication.appContext(), RelaxH5Activity::class.java)
            .putExtra("url", key).putExtra("title", "协议").putExtra("type", 1)
        return Robolectric.buildActivity(RelaxH5Activity::class.java, intent).setup().get()
            .findViewById(R.id.webView)
    }

    @Test
    fun agreementPageLoadsTheStoredUrl() {
        PowerPrefs.put("user_agreement", "${base}pages/user.html")
        val web = openPage("user_agreement")
        assertEquals("${base}pages/user.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun agreementPageFetchesTheListWhenNoneIsStored() {
        // Nothing is stored for this key, so the page fetches the list, stores every entry (the
        // privacy key too) and then loads the matching URL.
        val web = openPage("sdk_list_agreement")
        waitFor { shadowOf(web).lastLoadedUrl != null }
        assertEquals("${base}pages/sdk-list.html", shadowOf(web).lastLoadedUrl)
        assertEquals("${base}pages/privacy.html", PowerPrefs.getString("privacy_agreement"))
    }

    @Test
    fun agreementPageShowsTheErrorPageWhenTheBackendIsDown() {
        // With the server stopped before the page opens, the fetch fails and the page loads a
        // fixed error URL.
        server.stop(0)
        val web = openPage("privacy_agreement")
        waitFor { shadowOf(web).lastLoadedUrl != null }
        assertEquals("https://error/", shadowOf(web).lastLoadedUrl)
    }
}
