/*
 * Calls flow one way through send. The injected script serialises the data, send posts dispatch to
 * the main thread, and dispatch finds the handler by name and converts the data. The handler's
 * answer returns by evaluating _callback with the call's id. File chooser and title events are
 * forwarded to listeners set from outside.
 */
package com.galmetra.lib.jsbridge

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import com.blankj.utilcode.util.GsonUtils
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.lang.reflect.ParameterizedType

/**
 * An X5 web view with a JavaScript bridge. The page calls
 * WebViewJavascriptBridge.callHandler(name, data, callback): the handler registered under name gets
 * data as its declared type (a String stays a string), and its answer reaches callback as JSON.
 */
class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    /**
     * Keyed by call name; registering a name again replaces the earlier handler.
     */
    private val handlers = HashMap<String, BridgeHandler<*, *>>()
    private var fileChooserListener: ((WebView, ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean)? = null
    private var receivedTitleListener: ((WebView, String?) -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Exposes this view's @JavascriptInterface methods, here only send, as
        // window.WebViewJavascriptBridgeNative.
        addJavascriptInterface(this, NATIVE_NAME)
        setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Each finished page is a fresh window that needs the bridge. The script's own
                // guard keeps a second run in the same window from replacing the bridge and its
                // pending callbacks.
                view.evaluateJavascript(BRIDGE_JS, null)
            }
        })
        setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ) = fileChooserListener?.invoke(view, callback, params) ?: false

            override fun onReceivedTitle(view: WebView, title: String?) {
                receivedTitleListener?.invoke(view, title)
            }
        })
    }

    fun registerHandler(name: String, handler: BridgeHandler<*, *>) {
        handlers[name] = handler
    }

    fun setOnShowFileChooserListener(listener: (WebView, ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean) {
        fileChooserListener = listener
    }

    fun setOnReceivedTitleListener(listener: (WebView, String?) -> Unit) {
        receivedTitleListener = listener
    }

    /** Called by the page's script for each callHandler; the handler runs on the main thread. */
    @JavascriptInterface
    fun send(name: String, data: String?, callbackId: String?) {
        // JavaScript calls arrive off the main thread, so post moves handling to the UI thread
        // where handlers may touch views.
        post { dispatch(name, data, callbackId) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatch(name: String, data: String?, callbackId: String?) {
        // An unregistered name returns here, so that call's callback is never answered.
        val handler = handlers[name] as? BridgeHandler<Any?, Any?> ?: return
        // Reads T from the BridgeHandler<T, R> that the handler's class implements directly.
        // Classes from register in JSBridgeHandlerUtils carry real types. When none is found, Gson
        // parses into Any and gives its untyped maps, lists and numbers.
        val type = handler.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
            .firstOrNull { it.rawType == BridgeHandler::class.java }?.actualTypeArguments?.get(0) ?: Any::class.java
        // For example, "5" sent to a BridgeHandler<Int, ...> becomes 5, while a String handler
        // receives the raw text unparsed; null stays null.
        val value: Any? = if (data == null || type == String::class.java) data else GsonUtils.fromJson<Any>(data, type)
        handler.handler(value) { answer ->
            if (callbackId != null) {
                // The answer is inserted as JSON, so a String arrives quoted and a Boolean as true
                // or false.
                evaluateJavascript("WebViewJavascriptBridge._callback('$callbackId', ${GsonUtils.toJson(answer)})", null)
            }
        }
    }

    private companion object {
        const val NATIVE_NAME = "WebViewJavascriptBridgeNative"
        /**
         * Callbacks are kept by id and deleted on the first answer, so a second answer from the
         * same handler is dropped. The ready event lets pages wait for the bridge.
         */
        const val BRIDGE_JS = """(function() {
  if (window.WebViewJavascriptBridge) return;
  var callbacks = {}, nextId = 0;
  window.WebViewJavascriptBridge = {
    callHandler: function(name, data, callback) {
      var id = null;
      if (callback) { id = 'cb_' + (++nextId); callbacks[id] = callback; }
      if (data != null && typeof data !== 'string') data = JSON.stringify(data);
      window.$NATIVE_NAME.send(name, data == null ? null : data, id);
    },
    _callback: function(id, value) {
      var callback = callbacks[id];
      delete callbacks[id];
      if (callback) callback(value);
    }
  };
  document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();"""
    }
}
