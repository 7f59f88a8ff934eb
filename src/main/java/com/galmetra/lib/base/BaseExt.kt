package com.galmetra.lib.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.galmetra.biz.web.ui.TbcWebActivity
import com.tencent.smtt.sdk.WebView

/** Opens the web screen with the title, the URL and the extras of bundle. */
fun intent2TbcWeb(context: Context, title: String?, url: String?, bundle: Bundle?) {
    val data = Bundle(bundle ?: Bundle()).apply {
        putString("web_intent_data_title", title)
        putString("web_intent_data_url", url)
    }
    context.startActivity(
        Intent(context, TbcWebActivity::class.java).putExtra("web_intent_data", data)
    )
}

/** Stops loading, leaves the parent and destroys the web view. */
fun WebView.doDestroy() {
    stopLoading()
    (parent as? ViewGroup)?.removeView(this)
    destroy()
}
