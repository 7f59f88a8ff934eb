/*
 * Hosts a remote web page in a WebView screen and links it to native features through JS bridge
 * handlers. initView sets up the back button, the page's file chooser, title updates and three
 * bridge handlers. startLoad asks the presenter to save a login log and fetch the latest app
 * version, then loads the stored environment URL. The presenter reports that version back through
 * showAppUpdateDialog. The title comes from the launching intent, else from the page title, and
 * the page can override it through the bridge.
 */
package com.galmetra.android.jyzx.ui

import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.transition.TransitionManager
import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.orhanobut.logger.Logger
import com.galmetra.android.jyzx.R
import com.galmetra.android.jyzx.isNewVersion
import com.galmetra.android.jyzx.mvp.contract.IndexContract
import com.galmetra.android.jyzx.mvp.presenter.IndexPresenter
import com.galmetra.biz.index.mvp.model.bean.AppVersionBean
import com.galmetra.lib.base.base.BaseMvpActivity
import com.galmetra.lib.base.bean.HomeJSBridgeDataBean
import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.lib.base.utils.DialogUtils
import com.galmetra.lib.base.utils.PermissionUtils
import com.galmetra.lib.base.utils.openGalleryChooseMode
import com.galmetra.lib.base.utils.pictureSelector
import com.galmetra.lib.base.utils.ResUtils
import com.galmetra.lib.base.utils.StringFormatUtils
import com.galmetra.lib.base.utils.TbcSPUtils
import com.galmetra.lib.jsbridge.BridgeHandler
import com.galmetra.lib.jsbridge.CallBackFunction
import com.galmetra.lib.jsbridge.utils.JSBridgeHandlerUtils
import com.tencent.smtt.sdk.WebChromeClient
import kotlinx.android.synthetic.main.index_activity.*

/**
 *@Description: 承载H5页面的Activity
 */
class IndexActivity : BaseMvpActivity<IndexPresenter>(),IndexContract.View{

    // Read once, on first use, from the "env" preference, falling back to the default URL. A later
    // change to the preference does not affect this instance.
    private val envUrl by lazy {
        TbcSPUtils.getSP().getString("env","https://mall.example/mobileMall")
    }
    //传递上一个界面的Bundle
    protected val dataBundle: Bundle? by lazy {
        // Null when the launching intent carries no "web_intent_data" bundle, which also makes
        // webTitle null.
        getIntent().getBundleExtra("web_intent_data")

    }
    //标题
    private val webTitle:String? by lazy {
        // When non-empty, titles reported by the page are ignored. Only the setTitleText bridge
        // call can still replace it.
        dataBundle?.getString("web_intent_data_title")

    }

    override fun createPresenter() = IndexPresenter()
    override fun layoutId()= R.layout.index_activity
    // titleBar pads the toolbar below the status bar. Dark icons suit the white toolbar of the
    // default state.
    override fun initImmersionBar() {
        ImmersionBar.with(this).apply {
            titleBar(toolbar)
            statusBarDarkFont(true)
            navigationBarDarkIcon(true)
            init()
        }
    }

    override fun initData() {
        window.setFormat(PixelFormat.TRANSLUCENT)

    }

    /**
     *Description: 布局加载完毕后要初始化的控件
     */
    override fun initView() {
        //设置标题
        tvTbcWebTitle.text = webTitle
        // Sends the toolbar back arrow through the same logic as the system back key, so web
        // history is walked first.
        ivTbcWebBack.setOnClickListener {
            onBackPressedSupport()
        }
        // Camera permission is requested before the picker opens. Every outcome answers
        // filePathCallback once: selected paths become file Uris, while a cancel or a denial sends
        // null, so the page's file input is never left waiting.
        wvIndex.setOnShowFileChooserListener { _, filePathCallback, fileChooserParams ->
            PermissionUtils.requestCamera({
                // The picker mode comes from the input's accept types. Single selection is used
                // unless the page asked for MODE_OPEN_MULTIPLE.
                pictureSelector(
                    chooseMode = openGalleryChooseMode(fileChooserParams.acceptTypes),
                    isSingle = fileChooserParams.mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                    onResult = { list ->
                        filePathCallback.onReceiveValue(list.map { s ->
                            Uri.fromFile(
                                FileUtils.getFileByPath(
                                    s
                                )
                            )
                        }.toTypedArray())
                    },
                    onCancel = {
                        filePathCallback.onReceiveValue(null)
                    }
                )
            }, {
                filePathCallback.onReceiveValue(null)
                ToastUtils.showShort("请授权相关权限")
            })
            // Returning true tells the WebView this screen handles the request; the callback is
            // answered later from the picker or permission result.
            return@setOnShowFileChooserListener true
        }
        //加载标题
        wvIndex.setOnReceivedTitleListener { _, title ->
            if (webTitle.isNullOrEmpty() &&
                null != title && !title.startsWith("https://") &&
                !title.startsWith("http://")
            ) {
                //设置标题
                tvTbcWebTitle.text = title
            }
        }
        //关闭文字不显示
        tvTbcWebClose.visibility = View.GONE

        //注册Web页面数据事件处理
        JSBridgeHandlerUtils.jsOpenUrlRegister(wvIndex)
        //注册JS调转Native Module
        wvIndex.registerHandler("jsOpenModule", object :
            BridgeHandler<HomeJSBridgeDataBean, Int> {
            // Only type 0 with name "system_setting" opens a native screen. Any other non-null
            // payload is still answered with 1, so 1 means the data was received, not that a
            // module opened. A null payload gets 0.
            override fun handler(data: HomeJSBridgeDataBean?, function: CallBackFunction<Int>) {
                Logger.t("JSBridge").d(GsonUtils.toJson(data))
                if (data != null) {
                    if (data.type == 0 && data.name == "system_setting") {
                        this@IndexActivity.startActivity(
                            Intent(
                                this@IndexActivity,
                                SystemSettingActivity::class.java
                            )
                        )
                    }
                    function.onCallBack(1)
                } else {
                    function.onCallBack(0)
                }
            }

        })
        //设置标题栏状态
        JSBridgeHandlerUtils.setTitleStatusBarRegister(wvIndex, object :
            BridgeHandler<Int, Any> {
            // A value of 1 gives a transparent toolbar: no background, a shadowed arrow, no title
            // or divider, and the WebView pinned to the parent top so the page draws under the
            // bar. A value of 2 only hides the toolbar and leaves the constraints as they were.
            // Any other value, null included, restores the white toolbar with the WebView below
            // it.
            override fun handler(data: Int?, function: CallBackFunction<Any>) {
                Logger.t("JSBridge").d(GsonUtils.toJson(data))
                if (data == 1) {
                    toolbar.isVisible = true

                    //透明
                    toolbar.setBackgroundResource(0)
                    ivTbcWebBack.setImageResource(R.drawable.ic_arrow_left_shadow)
                    tvTbcWebTitle.isGone = true
                    viewTbcWebLine.isGone = true
                    // Called before applyTo so that the constraint change that follows is animated
                    // instead of jumping.
                    TransitionManager.beginDelayedTransition(clTbcWebLayout)
                    val constraintSet = ConstraintSet()
                    // Cloning copies the layout's current constraints, so only the WebView's top
                    // anchor changes.
                    constraintSet.clone(clTbcWebLayout)
                    //清除依附
                    constraintSet.clear(wvIndex.id, ConstraintSet.TOP)
                    //然后依附于父布局
                    constraintSet.connect(
                        wvIndex.id,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP
                    )
                    constraintSet.applyTo(clTbcWebLayout)
                } else {
                    if (data == 2) {
                        //隐藏
                        toolbar.isVisible = false
                    } else {
                        //其他,当成默认状态即可
                        toolbar.isVisible = true

                        toolbar.setBackgroundResource(R.color.white)
                        ivTbcWebBack.setImageResource(R.drawable.ic_arrow_left_black)
                        tvTbcWebTitle.isVisible = true
                        viewTbcWebLine.isVisible = true
                        TransitionManager.beginDelayedTransition(clTbcWebLayout)
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(clTbcWebLayout)
                        //清除依附
                        constraintSet.clear(wvIndex.id, ConstraintSet.TOP)
                        //然后依附于标题栏底部
                        constraintSet.connect(
                            wvIndex.id,
                            ConstraintSet.TOP,
                            toolbar.id,
                            ConstraintSet.BOTTOM
                        )
                        constraintSet.applyTo(clTbcWebLayout)
                    }
                }
                // Every call, whatever the value, answers with the status bar height in pixels.
                // The page can use it to pad content that sits under a transparent or hidden bar.
                function.onCallBack(BarUtils.getStatusBarHeight())
            }
        })
        //设置标题文字
        JSBridgeHandlerUtils.setTitleTextRegister(wvIndex, object :
            BridgeHandler<String, Any> {
            override fun handler(data: String?, function: CallBackFunction<Any>) {
                // Replaces any title from the intent or the page; a null value clears the text.
                tvTbcWebTitle.text = data
            }
        })
    }

    // The two presenter requests are made before the page load starts; their results come back
    // through the View contract.
    override fun startLoad() {
        //保存登录日志
        mPresenter.saveLoginAccessLog()
        //获取升级信息
        mPresenter.getLatestAppVersion()
        //加载网页
        wvIndex.loadUrl(envUrl)
    }

    // Called with the latest version info. It shows nothing unless isNewVersion reports the
    // version string as newer.
    override fun showAppUpdateDialog(bean: AppVersionBean) {
        if (!bean.version.isNewVersion()) {
            return
        }
        // Each setForegroundColor applies to the text appended just before it: the version line in
        // gray_3, then the release notes in gray_6.
        val msgSpan = SpanUtils()
            .append(ResUtils.getString(R.string.biz_index_app_update_title,bean.version))
                .setForegroundColor(ResUtils.getColor(R.color.gray_3))
                .append(ResUtils.getString(R.string.biz_index_app_update_desc,bean.releaseNotes))
                .setForegroundColor(ResUtils.getColor(R.color.gray_6))
            .create()
        MaterialDialog(mContext).show {
            title(R.string.biz_index_app_update)
            message(text = msgSpan)
            // Opens bean.url with ACTION_VIEW, handing the download to whatever app handles that
            // URL.
            positiveButton(
                text = StringFormatUtils.formatColorCharSequence(R.string.biz_index_app_update_sure,R.color.blue_remind),
                click = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bean.url)))
                }
            )
            //是否强制升级
            if (bean.forceUpgrade){
                // In a forced upgrade the dialog stays open after the update button is pressed,
                // and no cancel button is added, so the user cannot pass it.
                noAutoDismiss()
            }else{
                negativeButton(
                    text = StringFormatUtils.formatColorCharSequence(R.string.cancel,R.color.gray_9)
                )
            }
            //非调试模式下弹窗不可取消
            if (!CommonConstant.getDebugMode()){
                // Outside debug mode, back presses and outside touches cannot dismiss the dialog,
                // forced or not. In debug mode even a forced dialog can be closed this way.
                cancelable(false)
                cancelOnTouchOutside(false)
            }
        }
    }
    /**
     *Description: 返回键：网页可后退则后退，否则弹出退出提示
     */
    override fun onBackPressedSupport() {

            // Pages in the WebView history are popped one at a time. The exit dialog appears only
            // when no earlier page remains.
            if (wvIndex.canGoBack()) {
                wvIndex.goBack()
            } else {
                    DialogUtils.showAppExitDialog(mContext)
            }


    }




}
