/*
 * Settings screen that shows the installed version name and code, opens the privacy policy and
 * user agreement in the in-app web page, and checks for updates through IndexPresenter. Tapping
 * the update row calls getLatestAppVersion, and the presenter calls back showAppUpdateDialog with
 * the server's version bean. If that version is not newer, only a toast appears. Otherwise a
 * dialog shows the version and release notes, and its positive button opens the bean's URL through
 * an ACTION_VIEW intent.
 */
package com.galmetra.android.jyzx.ui

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.galmetra.android.jyzx.R
import com.galmetra.android.jyzx.isNewVersion
import com.galmetra.android.jyzx.mvp.contract.IndexContract
import com.galmetra.android.jyzx.mvp.presenter.IndexPresenter
import com.galmetra.biz.index.mvp.model.bean.AppVersionBean
import com.galmetra.lib.base.base.BaseMvpActivity
import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.lib.base.intent2TbcWeb
import com.galmetra.lib.base.utils.ResUtils
import com.galmetra.lib.base.utils.StringFormatUtils
import com.galmetra.lib.base.utils.WebUrlUtils

class SystemSettingActivity : BaseMvpActivity<IndexPresenter>(),
    IndexContract.View {

    override fun layoutId(): Int {
        return R.layout.system_setting_activity
    }

    override fun initView() {
        //标题
        setActTitle("系统设置")
        //返回按钮
        setLeftViewShowAndListener(R.drawable.ic_arrow_left_black)

        // Shown as name,build(code), e.g. 1.2.0,build(12).
        findViewById<TextView>(R.id.tvSystemSettingUpdateVersionNow).text =
            "${AppUtils.getAppVersionName()},build(${AppUtils.getAppVersionCode()})"

        //检查更新
        findViewById<TextView>(R.id.tvSystemSettingUpdateVersion).setOnClickListener {
            mPresenter.getLatestAppVersion()
        }

        //隐私政策
        findViewById<TextView>(R.id.tvSystemSettingViewPrivacyPolicy).setOnClickListener {
            intent2TbcWeb(
                this,
                ResUtils.getString(R.string.privacy_policy),
                WebUrlUtils.getPrivacyPolicyURL(
                    ResUtils.getString(
                        R.string.app_name
                    )
                ),
                null
            )
        }

        //用户协议
        findViewById<TextView>(R.id.tvSystemSettingViewUserAgreement).setOnClickListener {
            intent2TbcWeb(
                this,
                ResUtils.getString(R.string.user_agreement),
                WebUrlUtils.getUserAgreementURL(
                    ResUtils.getString(
                        R.string.app_name
                    )
                ),
                null
            )
        }

    }

    override fun createPresenter(): IndexPresenter {
        return IndexPresenter()
    }

    override fun showAppUpdateDialog(bean: AppVersionBean) {
        // The dialog is built only when isNewVersion returns true for the server's version string.
        if (!bean.version.isNewVersion()) {
            ToastUtils.showShort("当前已是最新版本！")
            return
        }

        // The title line is drawn in gray_3, followed by the release notes in gray_6; each
        // setForegroundColor applies to the text appended just before it.
        val updateDesc = SpanUtils()
            .append(ResUtils.getString(R.string.biz_index_app_update_title, bean.version))
            .setForegroundColor(ResUtils.getColor(R.color.gray_3))
            .append(ResUtils.getString(R.string.biz_index_app_update_desc, bean.releaseNotes))
            .setForegroundColor(ResUtils.getColor(R.color.gray_6))
            .create()

        MaterialDialog(mContext).show {
            title(R.string.biz_index_app_update)
            message(text = updateDesc)
            positiveButton(
                text = StringFormatUtils.formatColorCharSequence(
                    R.string.biz_index_app_update_sure,
                    R.color.blue_remind
                )
            ) {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(bean.url))
                )
            }

            // A forced upgrade gets noAutoDismiss and no cancel button, so tapping the positive
            // button opens the URL but leaves the dialog open. An optional upgrade gets a cancel
            // button instead.
            if (bean.forceUpgrade) {
                noAutoDismiss()
            } else {
                negativeButton(
                    text = StringFormatUtils.formatColorCharSequence(R.string.cancel, R.color.gray_9)
                )
            }
            // Outside debug mode, neither the back press nor a tap outside the dialog closes it,
            // so a forced upgrade offers no way out except its positive button. In debug mode the
            // dialog stays dismissible.
            if (!CommonConstant.debugMode) {
                cancelable(false)
                cancelOnTouchOutside(false)
            }
        }
    }
}
