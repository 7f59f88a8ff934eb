/*
 * MVP contract: the presenter fetches the latest app version and saves a login access log, and the
 * view shows the update dialog.
 */
package com.galmetra.android.jyzx.mvp.contract

import com.galmetra.biz.index.mvp.model.bean.AppVersionBean

interface IndexContract {
    interface View {
        fun showAppUpdateDialog(bean: AppVersionBean)
    }

    interface Presenter {
        fun getLatestAppVersion()
        fun saveLoginAccessLog()
    }
}
