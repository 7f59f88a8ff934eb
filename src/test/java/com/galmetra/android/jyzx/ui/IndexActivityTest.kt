/*
 * Drives IndexActivity under Robolectric through its web view. Each test builds the activity with
 * index() on a store that AppTest has emptied. The first test reads the shadow of the system web
 * view for the loaded page and back steps. The second calls bridge handlers the way a page would,
 * through callFromPage, and compares the callback script each handler returns.
 */
package com.galmetra.android.jyzx.ui

import android.view.View
import com.blankj.utilcode.util.BarUtils
import com.galmetra.AppTest
import com.galmetra.android.jyzx.R
import com.galmetra.callFromPage
import com.galmetra.lib.base.utils.TbcSPUtils
import com.galmetra.lib.jsbridge.BridgeWebView
import com.galmetra.system
import com.galmetra.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class IndexActivityTest : AppTest() {

    private fun index() = Robolectric.buildActivity(IndexActivity::class.java).setup().get()

    @Test
    fun loadsTheStoredEnvAndBackStepsThroughHistoryElseAsksToExit() {
        TbcSPUtils.getSP().put("env", "https://shop.test/mobileMall")
        val activity = index()
        val web = activity.findViewById<BridgeWebView>(R.id.wvIndex).system()
        assertEquals("https://shop.test/mobileMall", web.lastLoadedUrl)

        web.setCanGoBack(true)
        activity.findViewById<View>(R.id.ivTbcWebBack).performClick()
        assertEquals(1, web.goBackInvocations)
        // A null latest dialog is what shows that the back arrow stepped through history instead
        // of asking to exit.
        assertNull(ShadowDialog.getLatestDialog())
        web.setCanGoBack(false)
        // With no history left, the system back is expected to raise the exit confirmation, which
        // is found by its text among the dialog's visible TextViews.
        activity.onBackPressed()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("确定要退出应用吗？"))
    }

    @Test
    fun pageCallsOpenTheSettingsAndSetTheToolbar() {
        val activity = index()
        val web = activity.findViewById<BridgeWebView>(R.id.wvIndex)
        // Data with type 0 and name system_setting is expected to answer 1 and start
        // SystemSettingActivity. Null data is expected to answer 0.
        assertEquals("WebViewJavascriptBridge._callback('cb_1', 1)",
            web.callFromPage("jsOpenModule", """{"type":0,"name":"system_setting"}"""))
        assertEquals(SystemSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("WebViewJavascriptBridge._callback('cb_1', 0)", web.callFromPage("jsOpenModule", null))

        // Passing "2" to setTitleStatusBar is expected to answer the status bar height and hide
        // the toolbar.
        assertEquals("WebViewJavascriptBridge._callback('cb_1', ${BarUtils.getStatusBarHeight()})",
            web.callFromPage("setTitleStatusBar", "2"))
        assertFalse(activity.findViewById<View>(R.id.toolbar).isShown)
    }
}
