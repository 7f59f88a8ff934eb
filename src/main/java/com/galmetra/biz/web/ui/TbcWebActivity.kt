/*
 * Hosts a bridge-enabled web view that opens a page whose title and address come from an intent
 * bundle. initView wires up the header, the file chooser, the page-title listener and all JS
 * bridge handlers. startLoad asks for storage permission and then loads the URL built by
 * formatWebUrl, whichever way the request ends. Pages can switch the header between overlay,
 * hidden and normal styles through the bridge, which moves the web view's top edge by rewriting
 * layout constraints. Back presses step through the web view's history first, and the activity's
 * lifecycle callbacks are passed on to the web view.
 */
package com.galmetra.biz.web.ui

import android.graphics.PixelFormat
import android.net.Uri
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.orhanobut.logger.Logger
import com.galmetra.biz.web.R
import com.galmetra.lib.base.base.BaseActivity
import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.lib.base.doDestroy
import com.galmetra.lib.base.utils.ClipboardUtils
import com.galmetra.lib.base.utils.PermissionUtils
import com.galmetra.lib.base.utils.WebUrlUtils
import com.galmetra.lib.base.utils.openGalleryChooseMode
import com.galmetra.lib.base.utils.pictureSelector
import com.galmetra.lib.jsbridge.BridgeHandler
import com.galmetra.lib.jsbridge.CallBackFunction
import com.galmetra.lib.jsbridge.utils.JSBridgeHandlerUtils
import com.tencent.smtt.sdk.WebChromeClient
import kotlinx.android.synthetic.main.biz_web_tbc_activity.*

open class TbcWebActivity : BaseActivity() {

    // Read lazily, so the intent is only touched on first use. It is null when the caller passed
    // no bundle under this key, and then both the title and the URL below fall back.
    protected val dataBundle by lazy {
        intent.getBundleExtra("web_intent_data")
    }

    //网页标题
    internal val webTitle by lazy {
        // Null when the bundle or the key is missing. A null or empty title lets the page's own
        // title fill the header later.
        dataBundle?.getString("web_intent_data_title")
    }

    //网页地址
    internal val webUrl by lazy {
        // The type is non-null because toString() on a missing value gives the text "null" instead
        // of throwing.
        dataBundle?.getString("web_intent_data_url").toString()
    }

    override fun layoutId(): Int {
        return R.layout.biz_web_tbc_activity
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .run {
                titleBar(toolbar) //解决状态栏和布局重叠问题
                statusBarDarkFont(true)
                navigationBarDarkIcon(true)
                init()
            }
    }

    override fun initData() {
        window.setFormat(PixelFormat.TRANSLUCENT)
    }

    override fun initView() {
        //设置顶部主题Layout显示
        if (webTitle?.contains("隐私政策") == true || webTitle?.contains("用户协议") == true) {
            // The header is shown here only when the title contains one of the two fixed phrases.
            // For any other title, its visibility stays as the layout defines it until a page
            // calls the title-status-bar handler.
            toolbar.visibility = View.VISIBLE
        }
        //设置标题
        tvTbcWebTitle.text = webTitle
        //返回点击事件
        ivTbcWebBack.setOnClickListener { onBackPressedSupport() }
        //关闭点击事件
        tvTbcWebClose.setOnClickListener { finish() }
        // Only in debug mode, tapping the title copies the web view's current URL. After in-page
        // navigation this can differ from webUrl.
        if (CommonConstant.getDebugMode()) {
            tvTbcWebTitle.setOnClickListener {
                ClipboardUtils.copyText(bridgeWebView.url)
                ToastUtils.showShort("当前网页URL已复制到剪贴板")
            }
        }
        // Every outcome (images picked, picker cancelled, camera permission denied) answers
        // filePathCallback. The listener returns true to report that it handled the request.
        bridgeWebView.setOnShowFileChooserListener { _, filePathCallback, fileChooserParams ->
            PermissionUtils.requestCamera({
                // The chooser mode comes from the page's accept types. Selection is single unless
                // the page asked for MODE_OPEN_MULTIPLE. Picked paths become file URIs in the same
                // order; for example, two picked paths become a two-element Uri array.
                pictureSelector(chooseMode = openGalleryChooseMode(fileChooserParams.acceptTypes),
                    isSingle = fileChooserParams.mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                    onResult = { imageList ->
                        filePathCallback.onReceiveValue(imageList.map { Uri.fromFile(FileUtils.getFileByPath(it)) }
                            .toTypedArray())
                    },
                    onCancel = {
                        //需调用此回调，否则下次无法再次调用到onShowFileChooser()方法。
                        filePathCallback.onReceiveValue(null)
                    })
            }, {
                //需调用此回调，否则下次无法再次调用到onShowFileChooser()方法。
                filePathCallback.onReceiveValue(null)
                ToastUtils.showShort("请授权相关权限")
            })
            true
        }
        bridgeWebView.setOnReceivedTitleListener { _, title ->
            //当没有标题参数的时候，使用网页返回的标题
            if (webTitle.isNullOrEmpty()) {
                // An explicit title from the intent always wins over the page's title. A
                // setTitleText bridge call can still overwrite either one.
                tvTbcWebTitle.text = title
            }
        }
        // The close button starts hidden regardless of the layout. Nothing in this class shows it
        // again, though its click listener stays wired to finish().
        tvTbcWebClose.visibility = View.GONE
        setupJSBridgeWithWebType()
    }

    override fun startLoad() {
        //无论是否授权存储权限都加载网页
        val loadUrl = { bridgeWebView.loadUrl(formatWebUrl()) }
        PermissionUtils.requestStorage(
            onGranted = { loadUrl() },
            onDenied = { loadUrl() }
        )
    }

    // Open so subclasses can change the final address. By default, webUrl is passed through
    // WebUrlUtils.appendURLParam.
    open fun formatWebUrl(): String = WebUrlUtils.appendURLParam(webUrl)

    private fun setupJSBridgeWithWebType() {
        // Page requests carry an integer code: 1 overlays the header on the page, 2 hides it, and
        // any other value, including null, restores the white header above the page. Every branch
        // replies with the status bar height.
        JSBridgeHandlerUtils.setTitleStatusBarRegister(bridgeWebView, object : BridgeHandler<Int, Any> {
            override fun handler(data: Int?, function: CallBackFunction<Any?>) {
                Logger.t("JSBridge").d(GsonUtils.toJson(data))
                when (data) {
                    1 -> {
                        //设置顶部主题Layout显示
                        toolbar.visibility = View.VISIBLE
                        // Background resource 0 clears the header background. Only the shadowed
                        // back arrow stays drawn over the page.
                        toolbar.setBackgroundResource(0)
                        ivTbcWebBack.setImageResource(R.drawable.ic_arrow_left_shadow)
                        tvTbcWebTitle.visibility = View.GONE
                        viewTbcWebLine.visibility = View.GONE
                        // beginDelayedTransition has to run before applyTo so the constraint
                        // change that follows is animated.
                        TransitionManager.beginDelayedTransition(clTbcWebLayout)
                        ConstraintSet().also { set ->
                            set.clone(clTbcWebLayout)
                            // The old TOP link is cleared first to drop the header anchor.
                            // Connecting to the parent's top then lets the web view extend under
                            // the header.
                            set.clear(bridgeWebView.id, ConstraintSet.TOP)
                            set.connect(
                                bridgeWebView.id,
                                ConstraintSet.TOP,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.TOP
                            )
                            set.applyTo(clTbcWebLayout)
                        }
                    }

                    // Only the header's visibility changes here. The web view's top constraint
                    // keeps whatever the last code-1 or default call set.
                    2 -> {
                        //设置顶部主题Layout隐藏
                        toolbar.visibility = View.GONE
                    }

                    else -> {
                        //设置顶部主题Layout显示
                        toolbar.visibility = View.VISIBLE
                        toolbar.setBackgroundResource(R.color.white)
                        ivTbcWebBack.setImageResource(R.drawable.ic_arrow_left_black)
                        tvTbcWebTitle.visibility = View.VISIBLE
                        viewTbcWebLine.visibility = View.VISIBLE
                        TransitionManager.beginDelayedTransition(clTbcWebLayout)
                        ConstraintSet().also { set ->
                            set.clone(clTbcWebLayout)
                            // Reattaches the web view's top to the header's bottom, undoing the
                            // overlay set by code 1.
                            set.clear(bridgeWebView.id, ConstraintSet.TOP)
                            set.connect(
                                bridgeWebView.id,
                                ConstraintSet.TOP,
                                toolbar.id,
                                ConstraintSet.BOTTOM
                            )
                            set.applyTo(clTbcWebLayout)
                        }
                    }
                }
                // Sent after whichever branch ran, so every code gets the same reply.
                function.onCallBack(BarUtils.getStatusBarHeight())
            }
        })
        JSBridgeHandlerUtils.setTitleTextRegister(bridgeWebView, object : BridgeHandler<String, Any> {
            override fun handler(data: String?, function: CallBackFunction<Any?>) {
                // A null payload clears the title text.
                tvTbcWebTitle.text = data
            }
        })
        JSBridgeHandlerUtils.setTitleRightBtnRegister(bridgeWebView, object : BridgeHandler<String, Any> {
            // Right-button requests are accepted, but nothing is done and no reply is sent back to
            // the page.
            override fun handler(data: String?, function: CallBackFunction<Any?>) {
            }
        })
        JSBridgeHandlerUtils.scanQRCodeForResultRegister(bridgeWebView)
        JSBridgeHandlerUtils.saveImageRegister(bridgeWebView)
        JSBridgeHandlerUtils.jsOpenUrlRegister(bridgeWebView)
        JSBridgeHandlerUtils.jsOpenModuleRegister(bridgeWebView)
        JSBridgeHandlerUtils.updateUserInfoRegister(bridgeWebView)
        JSBridgeHandlerUtils.shareSocializeRegister(bridgeWebView)
        JSBridgeHandlerUtils.viewBigPictureRegister(bridgeWebView)
        // This activity is passed in so the handler has the activity to act on when the page asks
        // to close.
        JSBridgeHandlerUtils.closeWebPageRegister(bridgeWebView, this)
        JSBridgeHandlerUtils.openStudyMapStageDetailRegister(bridgeWebView)
        JSBridgeHandlerUtils.downloadResourcesRegister(bridgeWebView)
        JSBridgeHandlerUtils.playScoRegister(bridgeWebView)
        JSBridgeHandlerUtils.finishCourseRegister(bridgeWebView)
        JSBridgeHandlerUtils.enterTinyCourseRegister(bridgeWebView)
        JSBridgeHandlerUtils.publishVoteResultRegister(bridgeWebView)
        JSBridgeHandlerUtils.toVipCourseDetailRegister(bridgeWebView)
        JSBridgeHandlerUtils.accomplishedNoviceTaskRegister(bridgeWebView)
        JSBridgeHandlerUtils.completedActivityRegister(bridgeWebView)
        JSBridgeHandlerUtils.wechatOrderRegister(bridgeWebView)
        JSBridgeHandlerUtils.wechatPayRegister(bridgeWebView)
        JSBridgeHandlerUtils.openJingoalMallRegister(bridgeWebView)
        JSBridgeHandlerUtils.jsOpenUrlWithoutAppRegister(bridgeWebView)
        JSBridgeHandlerUtils.jsOpenWXMiniProgramRegister(bridgeWebView)
    }

    override fun onBackPressedSupport() {
        // Both the back arrow and the system back button come through here. The web view's history
        // is consumed before the base class handles the press.
        if (bridgeWebView.canGoBack()) {
            bridgeWebView.goBack()
        } else {
            super.onBackPressedSupport()
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwarding resume and pause lets the web view start and stop its own work together with
        // the activity.
        bridgeWebView.onResume()
    }

    override fun onPause() {
        super.onPause()
        bridgeWebView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The web view is torn down after the base class's onDestroy has run.
        bridgeWebView.doDestroy()
    }
}
