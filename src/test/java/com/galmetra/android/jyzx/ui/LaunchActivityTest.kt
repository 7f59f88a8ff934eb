/*
 * Checks how LaunchActivity picks its environment. Each test launches it on an emptied store, then
 * reads the stored env page URL, UrlConstant.BASE_URL and the next started activity.
 * CommonConstant.debugMode is a global flag, so releaseMode sets it back to false after every
 * test; without that, the debug test would leave the picking dialog on for the tests that follow.
 */
package com.galmetra.android.jyzx.ui

import com.galmetra.AppTest
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getListAdapter
import com.galmetra.lib.base.api.UrlConstant
import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.lib.base.utils.TbcSPUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LaunchActivityTest : AppTest() {

    @After
    fun releaseMode() {
        CommonConstant.debugMode = false
    }

    private fun launch() = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

    @Test
    fun releaseStartStoresThirdPairAndRoutesByOpenedAndAgreed() {
        val first = launch()
        // In release mode no dialog is expected: the page and API base are stored at once, and
        // with no agreement stored the launch goes to WelcomeActivity and finishes.
        assertEquals("https://prod-shop.example/mobileMall", TbcSPUtils.getSP().getString("env"))
        assertEquals("https://api.example", UrlConstant.BASE_URL)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)

        // After the first launch, and with the agreement flag set, a second launch is expected to
        // route straight to IndexActivity.
        TbcSPUtils.getSP().put("agreed_privacy_policy", true)
        assertEquals(IndexActivity::class.java.name, shadowOf(launch()).nextStartedActivity.component?.className)
    }

    @Test
    fun debugPickStoresThePairOfThatIndex() {
        CommonConstant.debugMode = true
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val adapter = dialog.getListAdapter()!!
        // Reflection stands in for a tap on row 1 of the MaterialDialog list. getMethod finds only
        // public methods, so this needs itemClicked to be public and to take an int. Index 1 is
        // expected to select the client-shop page and the staging API.
        adapter.javaClass.getMethod("itemClicked", Int::class.java).invoke(adapter, 1)
        assertEquals("http://client-shop.example/mobileMall", TbcSPUtils.getSP().getString("env"))
        assertEquals("https://staging.example", UrlConstant.BASE_URL)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
