package com.galmetra

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.galmetra.lib.jsbridge.BridgeWebView
import com.galmetra.lib.base.api.UrlConstant
import com.galmetra.lib.base.utils.TbcSPUtils
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the app's tests: the store is cleared, as blankj's SPUtils outlives each test's app, and
 * the API points at a closed local port unless a test starts a server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun clearStore() {
        TbcSPUtils.getSP().clear()
        UrlConstant.BASE_URL = "http://127.0.0.1:1"
    }
}

/** The texts of the visible TextViews under view, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Runs the main looper until condition holds, giving background work up to timeoutMs. */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + timeoutMs
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(50)
    } while (System.currentTimeMillis() < end)
}

/** The system web view behind an X5 web view. */
fun BridgeWebView.system() = shadowOf(view as WebView)

/** Calls the bridge as a page does and returns the script that answers callback "cb_1", if any. */
fun BridgeWebView.callFromPage(name: String, data: String?, waitMs: Long = 3000): String? {
    val before = system().lastEvaluatedJavascript
    (system().getJavascriptInterface("WebViewJavascriptBridgeNative") as BridgeWebView).send(name, data, "cb_1")
    idleUntil(waitMs) { system().lastEvaluatedJavascript != before }
    return system().lastEvaluatedJavascript.takeIf { it != before }
}
