/*
 * Sets up the utility library and the logger on each process start, and starts the X5 web core
 * only when the stored agreed_privacy_policy flag is true. initX5Sdk lives in the companion so it
 * can be called without an instance after consent. It reads Utils.getApp(), so Utils.init must
 * have run first.
 */
package com.galmetra.android.jyzx

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.galmetra.lib.base.utils.TbcSPUtils
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.smtt.sdk.QbSdk

class AppWebApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        // X5 is set up only once the privacy policy is agreed; until then the popup does it.
        if (TbcSPUtils.getSP().getBoolean("agreed_privacy_policy", false)) {
            initX5Sdk()
        }
    }

    companion object {
        fun initX5Sdk() {
            QbSdk.initX5Environment(Utils.getApp(), object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {}

                override fun onViewInitFinished(isX5: Boolean) {
                    Logger.d("X5 core loaded: $isX5")
                }
            })
        }
    }
}
