/*
 * Forwards version checks and login logging to IndexModel and registers each subscription through
 * addSubscription; only a non-null version result reaches the view's update dialog.
 */
package com.galmetra.android.jyzx.mvp.presenter

import com.blankj.utilcode.util.AppUtils
import com.galmetra.android.jyzx.mvp.contract.IndexContract
import com.galmetra.android.jyzx.mvp.model.IndexModel
import com.galmetra.lib.base.BuildConfig
import com.galmetra.lib.base.base.BasePresenter

class IndexPresenter : BasePresenter<IndexContract.View>(), IndexContract.Presenter {

    private val model: IndexModel = IndexModel()

    override fun getLatestAppVersion() {
        addSubscription(
            model.getLatestAppVersion(BuildConfig.APP_ID, "Android", AppUtils.getAppVersionName()).subscribe {
                // A null result shows nothing, and the safe call on mRootView skips the dialog
                // when no view is attached.
                it?.let { bean ->
                    mRootView?.showAppUpdateDialog(bean)
                }
            }
        )
    }

    override fun saveLoginAccessLog() {
        addSubscription(model.saveLoginAccessLog().subscribe())
    }

}
