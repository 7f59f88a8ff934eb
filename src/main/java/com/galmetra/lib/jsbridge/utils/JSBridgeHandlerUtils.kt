/*
 * Each public method registers one named handler on a BridgeWebView, mostly through the private
 * register helper. That helper wraps a lambda in a BridgeHandler whose first type argument tells
 * the bridge how to parse the page's JSON. The handlers open URLs or screens, scan codes, download
 * files, show pictures, share, store user info, log events or pass requests to WeChat. Several of
 * them never call CallBackFunction, so the page's callback for those stays pending. Both download
 * handlers share one client and report on the UI thread.
 */
package com.galmetra.lib.jsbridge.utils

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.activity.ComponentActivity
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.galmetra.lib.base.BuildConfig
import com.galmetra.lib.base.bean.HomeJSBridgeDataBean
import com.galmetra.lib.base.intent2TbcWeb
import com.galmetra.lib.base.utils.TbcSPUtils
import com.galmetra.lib.jsbridge.BridgeHandler
import com.galmetra.lib.jsbridge.BridgeWebView
import com.galmetra.lib.jsbridge.CallBackFunction
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/** Registers the handlers that the app's pages call through the bridge. */
object JSBridgeHandlerUtils {

    /**
     * Gson targets for page data. Fields missing from the JSON stay null, and a missing position
     * stays 0.
     */
    private class UrlData(val url: String?, val title: String?)
    private class PictureData(val urls: List<String>?, val position: Int)
    private class ResourceData(val url: String?, val name: String?)

    /**
     * One client for all downloads, created at the first download.
     */
    private val httpClient by lazy { OkHttpClient() }

    /**
     * The three title handlers come from the screen, so the bridge reads the data type from the
     * screen's handler object, not from the types written here.
     */
    fun setTitleStatusBarRegister(webView: BridgeWebView, handler: BridgeHandler<Int, Any>) =
        webView.registerHandler("setTitleStatusBar", handler)

    fun setTitleTextRegister(webView: BridgeWebView, handler: BridgeHandler<String, Any>) =
        webView.registerHandler("setTitleText", handler)

    fun setTitleRightBtnRegister(webView: BridgeWebView, handler: BridgeHandler<String, Any>) =
        webView.registerHandler("setTitleRightBtn", handler)

    /**
     * Finishes the activity and never answers the page.
     */
    fun closeWebPageRegister(webView: BridgeWebView, activity: Activity) =
        register<Any, Any>(webView, "closeWebPage") { _, _ -> activity.finish() }

    /**
     * These six names share one behaviour and differ only in the name the page calls.
     */
    fun jsOpenUrlRegister(webView: BridgeWebView) = openUrlRegister(webView, "jsOpenUrl")
    fun openJingoalMallRegister(webView: BridgeWebView) = openUrlRegister(webView, "openJingoalMall")
    fun openStudyMapStageDetailRegister(webView: BridgeWebView) = openUrlRegister(webView, "openStudyMapStageDetail")
    fun enterTinyCourseRegister(webView: BridgeWebView) = openUrlRegister(webView, "enterTinyCourse")
    fun toVipCourseDetailRegister(webView: BridgeWebView) = openUrlRegister(webView, "toVipCourseDetail")
    fun playScoRegister(webView: BridgeWebView) = openUrlRegister(webView, "playSco")

    /** Opens the page's {url, title} in a new web screen. */
    private fun openUrlRegister(webView: BridgeWebView, name: String) =
        register<UrlData, Any>(webView, name) { data, _ ->
            data?.url?.let { intent2TbcWeb(webView.context, data.title, it, null) }
        }

    /**
     * Passes the raw string to another app through ACTION_VIEW instead of the app's own web
     * screen.
     */
    fun jsOpenUrlWithoutAppRegister(webView: BridgeWebView) =
        register<String, Any>(webView, "jsOpenUrlWithoutApp") { url, _ ->
            url?.let { webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }

    /** Type 0 opens the app screen whose intent action is the module's name. */
    fun jsOpenModuleRegister(webView: BridgeWebView) =
        register<HomeJSBridgeDataBean, Int>(webView, "jsOpenModule") { data, function ->
            if (data != null) {
                // Limiting the intent to this app's package means only its own activities can
                // match the action.
                val intent = Intent(data.name).setPackage(webView.context.packageName)
                // Any type other than 0, or an action that nothing resolves, starts nothing, yet
                // the page is still answered 1. The answer 0 means only that no data arrived.
                if (data.type == 0 && intent.resolveActivity(webView.context.packageManager) != null) {
                    webView.context.startActivity(intent)
                }
                function.onCallBack(1)
            } else {
                function.onCallBack(0)
            }
        }

    /**
     * The launcher must be registered before the activity reaches STARTED, so this has to be
     * called while the screen is being created. The web view's context must be a
     * ComponentActivity.
     */
    fun scanQRCodeForResultRegister(webView: BridgeWebView) {
        // Only the latest call is kept: a second request before a result replaces the first
        // callback. A cancelled scan has null contents and answers "".
        var pending: CallBackFunction<String>? = null
        val scanner = (webView.context as ComponentActivity).registerForActivityResult(ScanContract()) {
            pending?.onCallBack(it.contents ?: "")
        }
        register<Any, String>(webView, "scanQRCodeForResult") { _, function ->
            pending = function
            // Starts the scanner with default options; the result comes back later through the
            // launcher's callback above.
            scanner.launch(ScanOptions())
        }
    }

    /** Downloads the image into the device's album. */
    fun saveImageRegister(webView: BridgeWebView) =
        register<String, Boolean>(webView, "saveImage") { url, function ->
            val file = File(PathUtils.getExternalPicturesPath(), "IMG_${System.currentTimeMillis()}.jpg")
            // A saved file is passed to the media scanner so it shows in the gallery. A toast
            // appears either way, and the page gets true or false.
            download(url, file) { saved ->
                if (saved) FileUtils.notifySystemToScan(file)
                ToastUtils.showShort(if (saved) "图片已保存到相册" else "图片保存失败")
                function.onCallBack(saved)
            }
        }

    /** Downloads {url, name} into the app's download folder and answers its path, "" on failure. */
    fun downloadResourcesRegister(webView: BridgeWebView) =
        register<ResourceData, String>(webView, "downloadResources") { data, function ->
            val file = File(PathUtils.getExternalAppDownloadPath(), data?.name ?: "${System.currentTimeMillis()}")
            // Without a name, the file is named by the current time in milliseconds with no
            // extension. The page gets the absolute path on success.
            download(data?.url, file) { function.onCallBack(if (it) file.absolutePath else "") }
        }

    private fun download(url: String?, file: File, done: (Boolean) -> Unit) {
        // A null or unparsable URL reports failure at once, on the calling thread, with no request
        // made.
        val httpUrl = url?.let { HttpUrl.parse(it) } ?: return done(false)
        httpClient.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            // OkHttp calls back on its own threads, and done runs on the UI thread because it
            // shows toasts and answers the page.
            override fun onFailure(call: Call, e: IOException) = ThreadUtils.runOnUiThread { done(false) }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A non-2xx status counts as failure without touching the
                // file, and a failed write also gives false.
                val saved = response.use {
                    it.isSuccessful && FileIOUtils.writeFileFromIS(file, it.body()!!.byteStream())
                }
                ThreadUtils.runOnUiThread { done(saved) }
            }
        })
    }

    /** Shows the picture at position full screen; a tap closes it. */
    fun viewBigPictureRegister(webView: BridgeWebView) =
        register<PictureData, Any>(webView, "viewBigPicture") { data, _ ->
            val url = data?.urls?.getOrNull(data.position) ?: return@register
            // Reached only with a list and a position inside it; position 3 of two URLs returns
            // above with nothing shown and no answer.
            val imageView = ImageView(webView.context)
            val dialog = Dialog(webView.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(imageView)
            imageView.setOnClickListener { dialog.dismiss() }
            // The full-screen dialog opens before Glide finishes, so the image appears once it
            // loads.
            dialog.show()
            Glide.with(imageView).load(url).into(imageView)
        }

    fun shareSocializeRegister(webView: BridgeWebView) =
        register<UrlData, Any>(webView, "shareSocialize") { data, _ ->
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, data?.title)
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(data?.title, data?.url).joinToString("\n"))
            // Title and URL become two text lines, skipping whichever is null, so with neither the
            // text is empty. The system chooser is titled with the page's title.
            webView.context.startActivity(Intent.createChooser(send, data?.title))
        }

    fun updateUserInfoRegister(webView: BridgeWebView) =
        register<String, Int>(webView, "updateUserInfo") { user, function ->
            TbcSPUtils.getSP().put("user_info", user)
            // The page's string is stored as it came under user_info, and the answer is always 1.
            function.onCallBack(1)
        }

    fun finishCourseRegister(webView: BridgeWebView) = logRegister(webView, "finishCourse")
    fun publishVoteResultRegister(webView: BridgeWebView) = logRegister(webView, "publishVoteResult")
    fun accomplishedNoviceTaskRegister(webView: BridgeWebView) = logRegister(webView, "accomplishedNoviceTask")
    fun completedActivityRegister(webView: BridgeWebView) = logRegister(webView, "completedActivity")

    /** No screen of this app follows these events: they are logged and answered with 1. */
    private fun logRegister(webView: BridgeWebView, name: String) =
        register<String, Int>(webView, name) { data, function ->
            Logger.t("JSBridge").d("$name: $data")
            function.onCallBack(1)
        }

    /**
     * wechatPay and wechatOrder both parse the page's JSON into a PayReq, so the page must use
     * PayReq's field names. The mini program call parses into WXLaunchMiniProgram.Req.
     */
    fun wechatPayRegister(webView: BridgeWebView) = weChatRegister<PayReq>(webView, "wechatPay")
    fun wechatOrderRegister(webView: BridgeWebView) = weChatRegister<PayReq>(webView, "wechatOrder")
    fun jsOpenWXMiniProgramRegister(webView: BridgeWebView) =
        weChatRegister<WXLaunchMiniProgram.Req>(webView, "jsOpenWXMiniProgram")

    /** Hands the page's request to WeChat and answers whether WeChat took it. */
    private inline fun <reified T : BaseReq> weChatRegister(webView: BridgeWebView, name: String) =
        register<T, Boolean>(webView, name) { req, function ->
            val api = WXAPIFactory.createWXAPI(webView.context, BuildConfig.WECHAT_APP_ID)
            // Null data answers false without calling WeChat; otherwise the page gets sendReq's
            // own result. A new API object is made per call with the build's WeChat app id.
            function.onCallBack(req != null && api.sendReq(req))
        }

    /** Registers handle under name; T, the type the page's data is turned into, is kept for the bridge. */
    private inline fun <reified T, reified R> register(
        webView: BridgeWebView,
        name: String,
        crossinline handle: (T?, CallBackFunction<R>) -> Unit
    ) = webView.registerHandler(name, object : BridgeHandler<T, R> {
        // Because register is inline with reified types, each call site gets its own anonymous
        // class whose BridgeHandler<T, R> names the real types. BridgeWebView.dispatch reads T
        // from that class, for example UrlData for the six URL names.
        override fun handler(data: T?, function: CallBackFunction<R>) = handle(data, function)
    })
}
