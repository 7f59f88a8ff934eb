/*
 * Tests TbcWebActivity by building it from an intent that carries a bundle under web_intent_data,
 * then driving its BridgeWebView. The first test checks the loaded URL, the title and the close
 * button. The second calls bridge handlers the way a page would and checks each callback script or
 * started activity. Image saving downloads from a local HTTP server that the test starts and stops
 * itself.
 */
package com.galmetra.biz.web.ui

import android.Manifest
import android.content.Intent
import android.widget.TextView
import androidx.core.os.bundleOf
import com.galmetra.AppTest
import com.galmetra.biz.web.R
import com.galmetra.callFromPage
import com.galmetra.lib.jsbridge.BridgeWebView
import com.galmetra.system
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

class TbcWebActivityTest : AppTest() {

    private fun open(url: String): TbcWebActivity {
        val app = RuntimeEnvironment.getApplication()
        // Granted on the shadow application before the activity exists, so any storage permission
        // check made later sees them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val data = bundleOf("web_intent_data_title" to "标题", "web_intent_data_url" to url)
        val intent = Intent(app, TbcWebActivity::class.java).putExtra("web_intent_data", data)
        return Robolectric.buildActivity(TbcWebActivity::class.java, intent).setup().get()
    }

    private val TbcWebActivity.bridge get() = findViewById<BridgeWebView>(R.id.bridgeWebView)

    @Test
    fun loadsTheBundleUrlWithTheAppParametersAndCloses() {
        val activity = open("https://shop.test/page?id=1")
        // The page URL is expected to gain appId and corpCode, both tbcxt, joined with & because
        // the URL already has a query.
        assertEquals("https://shop.test/page?id=1&appId=tbcxt&corpCode=tbcxt", activity.bridge.system().lastLoadedUrl)
        assertEquals("标题", activity.findViewById<TextView>(R.id.tvTbcWebTitle).text)
        activity.findViewById<TextView>(R.id.tvTbcWebClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeHandlersOpenPagesSaveImagesRefusePaymentAndClose() {
        // A loopback server on a free port serves a three-byte body at /a.png. Only the true
        // callback for saveImage is checked, not the saved bytes.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/a.png") {
            it.sendResponseHeaders(200, 3)
            it.responseBody.use { body -> body.write(byteArrayOf(1, 2, 3)) }
        }
        server.start()
        val activity = open("https://shop.test/")
        val bridge = activity.bridge

        // With waitMs 0, idleUntil makes exactly one pass: it idles 50 ms, checks once and sleeps
        // 50 ms. That is enough here, since only the started activity is checked, not a callback.
        bridge.callFromPage("jsOpenUrl", """{"url":"https://shop.test/next","title":"下一页"}""", 0)
        val next = shadowOf(activity).nextStartedActivity.getBundleExtra("web_intent_data")!!
        assertEquals("https://shop.test/next", next.getString("web_intent_data_url"))
        assertEquals("WebViewJavascriptBridge._callback('cb_1', true)",
            bridge.callFromPage("saveImage", "http://127.0.0.1:${server.address.port}/a.png"))
        // Stopped once the download has answered; a delay of 0 closes the server without waiting
        // for open exchanges.
        server.stop(0)
        // The payment handler is expected to answer false here.
        assertEquals("WebViewJavascriptBridge._callback('cb_1', false)",
            bridge.callFromPage("wechatPay", """{"partnerId":"1","prepayId":"2","sign":"s"}"""))
        bridge.callFromPage("closeWebPage", null, 0)
        assertTrue(activity.isFinishing)
    }
}
