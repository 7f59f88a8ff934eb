package com.galmetra

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.galmetra.android.jyzx.ui.LaunchActivity
import com.galmetra.lib.base.api.UrlConstant
import com.galmetra.lib.jsbridge.BridgeWebView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app as its host: launches LaunchActivity as the launcher would, starts each activity the
 * app asks for, hands the window on top the taps named in -Dtaps (view id names, comma separated, in
 * order) and prints what each screen shows. -Dbase.url points the API at the version server.
 */
class AppExample : AppTest() {

    private lateinit var screen: Activity

    @Test
    fun run() {
        screen = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        System.getProperty("base.url")?.let { UrlConstant.BASE_URL = it }
        show()
        for (tap in System.getProperty("taps", "").split(",").filter { it.isNotBlank() }) {
            println("> tap $tap")
            topWindow().findViewById<View>(screen.resources.getIdentifier(tap, "id", screen.packageName))!!.performClick()
            show()
        }
    }

    private fun topWindow(): View = shadowOf(screen.application).latestPopupWindow?.takeIf { it.isShowing }?.contentView
        ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: screen.window.decorView

    /** Starts what the app asked to start, then prints the window on top. */
    @Suppress("UNCHECKED_CAST")
    private fun show() {
        idleUntil(1500)
        while (true) {
            val intent = shadowOf(screen.application).nextStartedActivity ?: break
            val name = intent.component?.className ?: continue.also { println("opens $intent") }
            screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            idleUntil(1500)
        }
        println("[${screen.javaClass.simpleName}] " + texts(topWindow()).joinToString(" | "))
        webViews(screen.window.decorView).forEach { println("  page: " + it.system().lastLoadedUrl) }
    }

    private fun webViews(view: View): List<BridgeWebView> = when (view) {
        is BridgeWebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
