/*
 * Builds the web URLs the app opens. Policy pages sit on BuildConfig.HOST_URL with the app name
 * URL-encoded, and appendURLParam adds the build's appId and corpCode to any URL.
 */
package com.galmetra.lib.base.utils

import com.galmetra.lib.base.BuildConfig
import java.net.URLEncoder

object WebUrlUtils {
    fun getPrivacyPolicyURL(appName: String) = policyURL("privacy-policy", appName)

    fun getUserAgreementURL(appName: String) = policyURL("user-agreement", appName)

    private fun policyURL(page: String, appName: String) =
        "https://${BuildConfig.HOST_URL}/$page?appName=${URLEncoder.encode(appName, "UTF-8")}"

    /** Appends the app's parameters, with "?" or "&" as the URL needs. */
    fun appendURLParam(url: String): String =
        url + (if (url.contains("?")) "&" else "?") +
            "appId=${BuildConfig.APP_ID}&corpCode=${BuildConfig.CUSTOM_CORP_CODE}"
}
