/*
 * Runs the version check end to end against VersionServer. The server is started once per class as
 * a separate java process on a free port, with a temp TSV file as its data. The server reads that
 * file on every request, so each test's publish takes effect without a restart. idleUntil pumps
 * the main looper while the app's network calls run on other threads, and waits for a dialog or
 * toast to appear.
 */
package com.galmetra.android.jyzx.ui

import android.widget.TextView
import com.galmetra.AppTest
import com.galmetra.android.jyzx.R
import com.galmetra.biz.web.ui.TbcWebActivity
import com.galmetra.idleUntil
import com.galmetra.lib.base.api.UrlConstant
import com.galmetra.texts
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/** The version check against the version server of stubs/, started on a free local port. */
class VersionCheckTest : AppTest() {

    companion object {
        /**
         * Binding port 0 lets the OS choose a free port; the socket is closed at once, so the
         * server process can bind the same number.
         */
        private val port = ServerSocket(0).use { it.localPort }
        /**
         * Created when the class loads and empty until a test publishes rows.
         */
        private val versions = File.createTempFile("versions", ".tsv")
        private lateinit var server: Process

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The source path is relative, so the tests must run with the project root as the
            // working directory; java runs the single source file directly.
            server = ProcessBuilder("java", "stubs/server/VersionServer.java", "$port", versions.path).start()
            val end = System.currentTimeMillis() + 60000
            // Tries to connect every 200 ms until the server accepts, for up to 60 s. On timeout
            // it stops waiting without failing, so a server that never starts shows up later as
            // failed requests.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < end) {
                Thread.sleep(200)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.destroy()
    }

    /**
     * Each argument is a version, optionally followed by " force". "1.10.0 force" becomes the row
     * tbcxt, Android, 1.10.0, true, the download URL, "notes of 1.10.0 force". "1.9.0" becomes the
     * same row with 1.9.0 and false. Every row has the six tab-separated fields the server
     * requires.
     */
    private fun publish(vararg versionAndForce: String) = versions.writeText(versionAndForce.joinToString("") {
        "tbcxt\tAndroid\t${it.substringBefore(' ')}\t${it.endsWith("force")}\thttps://download.example/app.apk\tnotes of $it\n"
    })

    private fun startIndex(baseUrl: String = "http://127.0.0.1:$port") {
        UrlConstant.BASE_URL = baseUrl
        Robolectric.buildActivity(IndexActivity::class.java).setup()
    }

    @Test
    fun newestPublishedVersionShowsTheUpdateDialogAndTheAccessLogIsRecorded() {
        // 1.10.0 beats 1.9.0 because the parts compare as numbers (10 > 9), although as text it
        // sorts lower. The dialog must name 1.10.0, and because that version is forced, it must
        // show no cancel text.
        publish("1.10.0 force", "1.9.0")
        startIndex()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString()
        assertTrue(shown, shown.contains("发现新版本：1.10.0") && shown.contains("notes of 1.10.0 force"))
        assertTrue(!shown.contains("取消"))
        // Reads the server's record list with GET; the app is expected to have posted a record
        // with corpCode tbcxt during startup.
        assertTrue(URL("http://127.0.0.1:$port/app/access-log").readText().contains("\"corpCode\":\"tbcxt\""))
    }

    @Test
    fun sameVersionOrAServerThatIsDownShowsNoDialog() {
        // Publishing the app's own version, 1.0.0, should show no dialog. A second start against
        // the closed port checks that a failed request is silent too. There is no event to wait
        // for, so each start gets a fixed 1500 ms.
        publish("1.0.0")
        startIndex()
        idleUntil(1500)
        startIndex("http://127.0.0.1:1")
        idleUntil(1500)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun settingsShowTheVersionCheckItAndOpenThePolicyPage() {
        publish("1.0.0")
        UrlConstant.BASE_URL = "http://127.0.0.1:$port"
        val settings = Robolectric.buildActivity(SystemSettingActivity::class.java).setup().get()
        assertEquals("1.0.0,build(1)", settings.findViewById<TextView>(R.id.tvSystemSettingUpdateVersionNow).text)
        settings.findViewById<TextView>(R.id.tvSystemSettingUpdateVersion).performClick()
        // With the same version published, a manual check is expected to toast that the app is up
        // to date.
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals(listOf("当前已是最新版本！"), texts(ShadowToast.getLatestToast().view!!))

        settings.findViewById<TextView>(R.id.tvSystemSettingViewPrivacyPolicy).performClick()
        // The policy link is expected to open TbcWebActivity, with its title and URL in a bundle
        // under web_intent_data.
        val web = shadowOf(settings).nextStartedActivity
        assertEquals(TbcWebActivity::class.java.name, web.component?.className)
        val data = web.getBundleExtra("web_intent_data")!!
        assertEquals("《隐私政策》", data.getString("web_intent_data_title"))
        assertEquals("https://v4.learning.example/privacy-policy?appName=Galmetra", data.getString("web_intent_data_url"))
    }
}
