/*
 * Drives the settings page of MainActivity under Robolectric against a local BackendServer. It
 * covers manual and automatic update checks, the update dialog, feedback validation and
 * submission, the consent checkbox, the about page, and the two exit flows of account deletion and
 * consent revocation, plus direct checks of PhoneChecker and VersionChecker. Each test gets its
 * own server, whose address is passed through the relax.api.host property, and the update version
 * the server reports is set per test and reset in tearDown. await lets real time pass until a
 * condition holds, while idleFor and click advance the main looper's clock so delayed work and tap
 * guards expire.
 */
package com.xt.powersave.relaxed.settings

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.sun.net.httpserver.HttpServer
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.agreement.Agreement
import com.xt.powersave.relaxed.agreement.RelaxACConfig
import com.xt.powersave.relaxed.check.PhoneChecker
import com.xt.powersave.relaxed.dialog.UnregisterDialog
import com.xt.powersave.relaxed.dialog.UpdateDialog
import com.xt.powersave.relaxed.ui.MainActivity
import com.xt.powersave.relaxed.ui.mine.RelaxAboutUsActivity
import com.xt.powersave.relaxed.ui.mine.RelaxFeedbackActivity
import com.xt.powersave.relaxed.util.AppVersionUtil
import com.xt.powersave.relaxed.util.VersionChecker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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

/** The settings tab (jobs 13–16) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Started on port 0 in setUp; the port it actually bound is read back for the host property.
     */
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = BackendServer.start(0)
        // Set after start because the URL needs the port the server actually bound.
        System.setProperty("relax.api.host", "http://127.0.0.1:${server.address.port}/")
        // The installed version: the home's automatic check then stays quiet.
        BackendServer.setUpdateVersion(AppVersionUtil.getVersionName())
    }

    @After
    fun tearDown() {
        // Resetting the reported version keeps a version set by one test from carrying into the
        // next.
        BackendServer.setUpdateVersion(null)
        System.clearProperty("relax.api.host")
        server.stop(0)
    }

    /** Runs the main looper, with real time passing for the network, until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Waits at most ten seconds of wall-clock time, polling every 50 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            // idle() runs only tasks that are already due, without moving the clock, so work
            // posted with a delay still needs idleFor.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // done() is checked once more after the loop, so the failure message appears only when the
        // deadline passed without the condition holding.
        assertTrue("condition not reached in time", done())
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** MainActivity with home's third inner tab (settings) shown. */
    private fun openSettings(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFor(100)
        // single fails the test unless exactly one fragment is visible, and that fragment is taken
        // as home.
        val home = (main as FragmentActivity).supportFragmentManager.fragments.single { it.isVisible }
        // Pages are zero-based, so item 2 is the third inner page.
        home.requireView().findViewById<ViewPager>(R.id.vp_content).currentItem = 2
        // Gives the page switch time to show the settings views before the tests look them up.
        idleFor(100)
        return main
    }

    private fun click(main: MainActivity, id: Int) {
        // After the click the clock moves 1100 ms, 100 ms beyond the guard, so the next click in
        // the same test is accepted.
        main.findViewById<View>(id).performClick()
        // Past ActionHost's one-second guard against double taps.
        idleFor(1100)
    }

    /**
     * Null when no dialog has been shown in this test.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    @Test
    fun manualCheckShowsDialogOnlyForNewerVersion() {
        // The automatic check on opening finds the installed version and shows nothing, so any
        // later dialog comes from the manual check.
        val main = openSettings()
        click(main, R.id.rl_update1)
        // With the server reporting the installed version, the manual check ends in the
        // already-latest toast and no update dialog.
        await { ShadowToast.getTextOfLatestToast() == "您已是最新版本" }
        assertFalse(latestDialog() is UpdateDialog)

        // A higher version from the server must now produce the dialog.
        BackendServer.setUpdateVersion("9.9.9")
        click(main, R.id.rl_update1)
        await { latestDialog() is UpdateDialog && latestDialog()!!.isShowing }
        val dialog = latestDialog()!!
        // The dialog shows the server's version with a V prefix.
        assertEquals("V9.9.9", dialog.findViewById<TextView>(R.id.tv_version).text.toString())
        dialog.findViewById<View>(R.id.tv_update).performClick()
        // The update button starts a view intent for the download page and dismisses this
        // non-forced dialog.
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.endsWith("pages/download.html"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun homeCheckShowsUpdateDialogForNewerVersion() {
        BackendServer.setUpdateVersion("9.9.9")
        // Creating MainActivity is enough; the automatic check runs without opening settings.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { latestDialog() is UpdateDialog && latestDialog()!!.isShowing }
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        val activity = Robolectric.buildActivity(RelaxAboutUsActivity::class.java).setup().get()
        // Version, text and URL are passed in directly, so no server call is involved; the last
        // argument makes the update forced.
        val dialog = UpdateDialog(activity, "9.9.9", "body", "http://127.0.0.1/app.apk", true)
        dialog.show()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_later).visibility)
        // Back must not dismiss a forced dialog, and the update button still opens the given URL
        // while the dialog stays up.
        dialog.onBackPressed()
        dialog.findViewById<View>(R.id.tv_update).performClick()
        assertEquals("http://127.0.0.1/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun feedbackIsValidatedThenStoredByBackend() {
        val main = openSettings()
        click(main, R.id.rl_yjfk)
        // The feedback button starts RelaxFeedbackActivity, which is then built from that same
        // intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RelaxFeedbackActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(RelaxFeedbackActivity::class.java, intent).setup().get()
        // The server's count before submitting, used to show that rejected forms send nothing.
        val before = BackendServer.feedbacks().size
        val phone = activity.findViewById<EditText>(R.id.et_phone)
        val idea = activity.findViewById<EditText>(R.id.et_idea)
        val commit = activity.findViewById<View>(R.id.tv_commit)

        // A number whose second digit is 2 fails the phone rule and produces the invalid-number
        // toast.
        phone.setText("12800138000")
        idea.setText("耗电太快")
        commit.performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())

        phone.setText("13800138000")
        // Content made only of spaces counts as empty and produces the empty-field toast.
        idea.setText("   ")
        commit.performClick()
        assertEquals("反馈内容或者联系人不能为空", ShadowToast.getTextOfLatestToast())
        // Neither rejected form reached the server.
        assertEquals(before, BackendServer.feedbacks().size)

        // Choosing rb_gz sets the feedback type that the server stores as 3.
        activity.findViewById<View>(R.id.rb_gz).performClick()
        // The stored content shows that the surrounding spaces are trimmed before sending.
        idea.setText(" 耗电太快 ")
        commit.performClick()
        // The test takes the activity finishing as the sign that the submission completed and was
        // stored.
        await { activity.isFinishing }
        val stored = BackendServer.feedbacks().last()
        assertTrue(stored, stored.contains("\"content\":\"耗电太快\""))
        assertTrue(stored, stored.contains("\"contactInformation\":\"13800138000\""))
        assertTrue(stored, stored.contains("\"feedbackType\":3"))
        assertEquals("feedback received", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun phoneRuleAcceptsOnlyMainlandMobileNumbers() {
        // Both accepted examples are 11 digits starting with 1; the rejected ones have 2 as the
        // second digit, ten digits, twelve digits, or a letter.
        assertTrue(PhoneChecker.isValid("13800138000"))
        assertTrue(PhoneChecker.isValid("19912345678"))
        assertFalse(PhoneChecker.isValid("12800138000"))
        assertFalse(PhoneChecker.isValid("1380013800"))
        assertFalse(PhoneChecker.isValid("138001380001"))
        assertFalse(PhoneChecker.isValid("1380013800a"))
    }

    @Test
    fun checkBoxAndAboutUs() {
        // Starting from not accepted means the first click turns the box on.
        RelaxACConfig.getInstance().setAccepted(false)
        val main = openSettings()
        click(main, R.id.iv_check)
        // The view's selected state and the stored acceptance move together, and a second click
        // turns acceptance off.
        assertTrue(main.findViewById<View>(R.id.iv_check).isSelected)
        assertTrue(RelaxACConfig.getInstance().isAccepted())
        click(main, R.id.iv_check)
        assertFalse(RelaxACConfig.getInstance().isAccepted())

        click(main, R.id.rl_gywm)
        val intent = shadowOf(main).nextStartedActivity
        val about = Robolectric.buildActivity(RelaxAboutUsActivity::class.java, intent).setup().get()
        // The about page shows the installed version name with a V prefix.
        assertEquals("V" + AppVersionUtil.getVersionName(), about.findViewById<TextView>(R.id.tv_version).text.toString())
    }

    @Test
    fun deleteAccountTakesTwoConfirmationsThenExitsAfterThreeSeconds() {
        // Both flags start on, so the test can see the flow turn them off.
        Agreement.agreed = true
        RelaxACConfig.getInstance().setAccepted(true)
        val main = openSettings()
        click(main, R.id.rl_account_unregist)
        val first = latestDialog()!!
        // Confirming the first dialog opens a second, separate dialog and does not yet change
        // consent.
        first.findViewById<View>(R.id.tv_sure).performClick()
        val second = latestDialog()!!
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        assertTrue(Agreement.agreed)

        second.findViewById<View>(R.id.tv_sure).performClick()
        // The timer starts at this second confirm, made directly rather than through click, so the
        // clock has moved only by the idles below.
        assertEquals("已注销，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        // At 2900 ms nothing has happened yet; after 200 ms more, 3100 ms in all, consent is
        // withdrawn and the activity finishes, bracketing the three-second delay.
        idleFor(2900)
        assertTrue(Agreement.agreed)
        assertFalse(main.isFinishing)
        idleFor(200)
        assertFalse(Agreement.agreed)
        assertFalse(RelaxACConfig.getInstance().isAccepted())
        assertTrue(main.isFinishing)
    }

    @Test
    fun revokeConsentExitsAfterThreeSeconds() {
        Agreement.agreed = true
        val main = openSettings()
        click(main, R.id.rl_delete_user)
        val dialog = latestDialog()!!
        assertTrue(dialog is UnregisterDialog)
        // One confirmation is enough here, and 3000 ms later consent is off and the activity is
        // finishing.
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        idleFor(3000)
        assertFalse(Agreement.agreed)
        assertTrue(main.isFinishing)
    }

    @Test
    fun versionComparison() {
        // Segments compare as numbers, so 1.10.0 is newer than 1.9.0 even though it sorts lower as
        // text.
        assertTrue(VersionChecker.isNewer("1.0.0", "1.0.1"))
        assertTrue(VersionChecker.isNewer("1.9.0", "1.10.0"))
        // These cases behave as if missing segments were zero: 1.0 against 1.0.1 is newer, while
        // 1.0.0 against 1.0 is not.
        assertTrue(VersionChecker.isNewer("1.0", "1.0.1"))
        assertTrue(VersionChecker.isNewer("1.2.3", "2.0"))
        assertFalse(VersionChecker.isNewer("1.0.1", "1.0.0"))
        assertFalse(VersionChecker.isNewer("1.10.0", "1.9.9"))
        assertFalse(VersionChecker.isNewer("1.0.0", "1.0.0"))
        assertFalse(VersionChecker.isNewer("1.0.0", "1.0"))
        // Empty and null candidates are not newer.
        assertFalse(VersionChecker.isNewer("1.0.0", ""))
        assertFalse(VersionChecker.isNewer("1.0.0", null))
    }
}
