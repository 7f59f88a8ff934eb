package com.galmetra.android.jyzx

import com.blankj.utilcode.util.AppUtils

/** True when this version is newer than the installed one, compared part by part as numbers. */
fun String.isNewVersion(): Boolean {
    val latest = split(".").map { it.toIntOrNull() ?: 0 }
    val installed = AppUtils.getAppVersionName().split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(latest.size, installed.size)) {
        val diff = latest.getOrElse(i) { 0 } - installed.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}
