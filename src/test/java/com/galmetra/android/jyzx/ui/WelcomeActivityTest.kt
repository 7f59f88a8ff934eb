/*
 * Exercises WelcomeActivity's guide banner and its privacy popup. The first two tests set
 * agreed_privacy_policy before building the activity and work with the banner and the try-now
 * button. The last test leaves the flag unset, waits for the popup, reads it from the
 * application's latest popup window, then follows its links and its agree button.
 */
package com.galmetra.android.jyzx.ui

import com.galmetra.AppTest
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.galmetra.android.jyzx.R
import com.galmetra.idleUntil
import com.galmetra.lib.base.utils.TbcSPUtils
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WelcomeActivityTest : AppTest() {

    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Test
    fun lastGuidePageShowsTryNowAndDraggingThereOpensTheIndex() {
        TbcSPUtils.getSP().put("agreed_privacy_policy", true)
        val activity = welcome()
        val tryNow = activity.findViewById<View>(R.id.btnTryNow)
        val banner = activity.findViewById<Banner<*, *>>(R.id.bannerWelcome)
        // Page 1 is expected to hide the button and only the last page, itemCount - 1, to show it.
        // Idling after each change lets the page-change callbacks run.
        banner.currentItem = 1
        idleUntil(1000)
        assertFalse(tryNow.isShown)
        banner.currentItem = banner.itemCount - 1
        idleUntil(1000)
        assertTrue(tryNow.isShown)

        // A fake drag begun and ended on the last page, with no movement, stands for a swipe at
        // the end of the guide and is expected to open IndexActivity and finish.
        banner.viewPager2.beginFakeDrag()
        banner.viewPager2.endFakeDrag()
        idleUntil(1000)
        // The safe calls make a missing start fail this assert with a clear message instead of a
        // null pointer error.
        assertEquals(IndexActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tryNowOpensTheIndex() {
        TbcSPUtils.getSP().put("agreed_privacy_policy", true)
        val activity = welcome()
        activity.findViewById<View>(R.id.btnTryNow).performClick()
        assertEquals(IndexActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun privacyPopupLinksOpenTheirPagesAndAgreeOpensTheIndex() {
        val activity = welcome()
        // Lets posted work run so the popup is showing before it is looked up.
        idleUntil(500)
        val popup = shadowOf(activity.application).latestPopupWindow.contentView
        val tips = popup.findViewById<TextView>(R.id.tvPrivacyPolicyTips)
        // The tips text is expected to carry four ClickableSpans. Only the first two are followed
        // here: the privacy policy URL, then the user agreement URL, each arriving as the started
        // intent's data.
        val links = (tips.text as Spanned).getSpans(0, tips.text.length, ClickableSpan::class.java)
        assertEquals(4, links.size)
        links[0].onClick(tips)
        assertEquals("https://v4.learning.example/privacy-policy?appName=Galmetra",
            shadowOf(activity).nextStartedActivity.dataString)
        links[1].onClick(tips)
        assertEquals("https://v4.learning.example/user-agreement?appName=Galmetra",
            shadowOf(activity).nextStartedActivity.dataString)

        // Agreeing is expected to store the flag and open IndexActivity.
        popup.findViewById<View>(R.id.tvPrivacyPolicyAgree).performClick()
        assertTrue(TbcSPUtils.getSP().getBoolean("agreed_privacy_policy"))
        assertEquals(IndexActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
