/*
 * Guide screen that pages through three guide images in a banner and leads to IndexActivity. If
 * the privacy policy is not yet agreed, a PrivacyPolicyPopup is shown, and its callback also opens
 * the index. The try-now button appears only on the last page. The index also opens when the user
 * drags on the last page and the pager returns to idle without settling. startIndexActivity
 * finishes this activity, so going back does not return here.
 */
package com.galmetra.android.jyzx.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.ImmersionBar
import com.galmetra.android.jyzx.R
import com.galmetra.android.jyzx.ui.popup.PrivacyPolicyPopup
import com.galmetra.lib.base.base.BaseActivity
import com.galmetra.lib.base.utils.TbcSPUtils
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.RectangleIndicator
import com.youth.banner.listener.OnPageChangeListener

class WelcomeActivity : BaseActivity() {

    /**
     * Drawable IDs in page order; the banner's item count from this list drives the last-page
     * checks below.
     */
    private val banner by lazy { arrayListOf(R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3) }

    override fun layoutId(): Int {
        return R.layout.welcome_activity
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .titleBar(findViewById<View>(R.id.titleView))
            .init()
    }

    override fun initData() {
        // Once agreed_privacy_policy is true the popup is skipped; the callback handed to it opens
        // the index.
        if (!TbcSPUtils.getSP().getBoolean("agreed_privacy_policy", false)) {
            PrivacyPolicyPopup(this) {
                startIndexActivity()
            }.showPopupWindow()
        }
    }

    override fun initView() {
        findViewById<Banner<Int, BannerImageAdapter<Int>>>(R.id.bannerWelcome)
            .setAdapter(object : BannerImageAdapter<Int>(banner) {
                override fun onBindView(
                    holder: BannerImageHolder,
                    data: Int,
                    position: Int,
                    size: Int,
                ) {
                    holder.imageView.setImageResource(data)
                }
            })
        findViewById<Banner<Int, BannerImageAdapter<Int>>>(R.id.bannerWelcome)
            .addBannerLifecycleObserver(this)
        findViewById<Banner<Int, BannerImageAdapter<Int>>>(R.id.bannerWelcome).indicator =
            RectangleIndicator(mContext)
        findViewById<Banner<Int, BannerImageAdapter<Int>>>(R.id.bannerWelcome)
            .addOnPageChangeListener(object : OnPageChangeListener {
                // Records whether the current gesture reached idle without settling: a drag sets
                // it and a settling step clears it.
                private var isMissSettling = false

                override fun onPageSelected(position: Int) {
                    // The button is visible only when the selected position is the last item, e.g.
                    // position 2 when there are 3 pages.
                    findViewById<Button>(R.id.btnTryNow).visibility =
                        if (position == findViewById<Banner<Int, BannerImageAdapter<Int>>>(R.id.bannerWelcome).itemCount - 1) View.VISIBLE else View.GONE
                }

                //在最后一页拖动但未滑走时进入首页
                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager.SCROLL_STATE_DRAGGING -> isMissSettling = true
                        ViewPager.SCROLL_STATE_IDLE -> {
                            // A drag that goes idle with no settling step means the pager did not
                            // move to another page. On the last page that opens the index, e.g.
                            // currentItem 2 with itemCount 3.
                            if (isMissSettling && findViewById<Banner<Int, BannerImageAdapter<Int>>>(
                                    R.id.bannerWelcome
                                ).currentItem == findViewById<Banner<Int, BannerImageAdapter<Int>>>(
                                    R.id.bannerWelcome
                                ).itemCount - 1
                            ) {
                                startIndexActivity()
                            }
                            isMissSettling = true
                        }
                        ViewPager.SCROLL_STATE_SETTLING -> isMissSettling = false
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            })
        findViewById<Button>(R.id.btnTryNow).setOnClickListener {
            startIndexActivity()
        }
    }

    fun startIndexActivity() {
        startActivity(Intent(this, IndexActivity::class.java))
        finish()
    }
}
