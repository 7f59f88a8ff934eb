/*
 * Launch screen that picks the server base URL and then routes the user onward. startLoad either
 * shows a debug-only list of environments or sets the production values directly; in both cases it
 * stores the env name in shared preferences, assigns UrlConstant.BASE_URL and then runs the load
 * action. That action checks two preference flags: if the app was opened before and the privacy
 * policy was agreed, it opens IndexActivity, otherwise it marks the app as opened and shows
 * WelcomeActivity. The launch activity then finishes.
 */
package com.galmetra.android.jyzx.ui

import android.app.Activity
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ToastUtils
import com.galmetra.android.jyzx.R
import com.galmetra.lib.base.api.UrlConstant
import com.galmetra.lib.base.base.BaseActivity
import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.lib.base.utils.TbcSPUtils

class LaunchActivity : BaseActivity() {

    /**
     * Lazy, so each flag is read from preferences once, on first use; the opened_app write in the
     * load action does not change the value already read.
     */
    private val openedApp by lazy { openedAppInitializer() }
    private val agreedPrivacyPolicy by lazy { agreedPrivacyPolicyInitializer() }

    private fun openedAppInitializer() = TbcSPUtils.getSP().getBoolean("opened_app", false)

    private fun agreedPrivacyPolicyInitializer() = TbcSPUtils.getSP().getBoolean("agreed_privacy_policy", false)

    // Opened before and agreed: the index; else the guide pages, marking the app as opened.
    private fun startLoadAction(activity: Activity): () -> Unit = {
        if (openedApp && agreedPrivacyPolicy) {
            activity.startActivity(Intent(activity, IndexActivity::class.java))
        } else {
            TbcSPUtils.getSP().put("opened_app", true)
            activity.startActivity(Intent(activity, WelcomeActivity::class.java))
        }
        activity.finish()
    }

    // The pick stores env and BASE_URL of the same index, then loads.
    private fun startLoadSelection(
        names: List<String>,
        values: List<String>,
        loadAction: () -> Unit
    ): (MaterialDialog, Int, CharSequence) -> Unit = { _, index, _ ->
        TbcSPUtils.getSP().put("env", names[index])
        UrlConstant.BASE_URL = values[index]
        loadAction.invoke()
    }

    override fun layoutId(): Int {
        return R.layout.launch_activity
    }

    //root检测
    override fun initData() {
        if (DeviceUtils.isDeviceRooted()) {
            ToastUtils.showShort("当前处于root状态，请注意信息安全")
        }
    }

    //环境切换
    override fun startLoad() {
        val loadAction = startLoadAction(this)
        // In debug mode the dialog cannot be cancelled, so an entry must be picked before anything
        // loads. Names and values pair by index, e.g. picking index 2 stores the third name as env
        // and sets BASE_URL to the third value.
        if (CommonConstant.debugMode) {
            val inputNames = listOf(
                "https://staging-shop.example/mobileMall",
                "http://client-shop.example/mobileMall",
                "https://prod-shop.example/mobileMall"
            )
            val inputValues = listOf(
                "https://staging.example",
                "https://staging.example",
                "https://api.example"
            )
            MaterialDialog(mContext).show {
                title(text = "切换环境")
                listItems(
                    items = inputNames,
                    selection = startLoadSelection(
                        inputNames,
                        inputValues,
                        loadAction
                    )
                )
                cancelable(false)
            }
        } else {
            TbcSPUtils.getSP().put("env", "https://prod-shop.example/mobileMall")
            UrlConstant.BASE_URL = "https://api.example"
            loadAction.invoke()
        }
    }
}
