/*
 * Resource lookups against the application context from Utils.getApp, so they need no activity
 * once Utils.init has run.
 */
package com.galmetra.lib.base.utils

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils

object ResUtils {
    fun getString(@StringRes id: Int, vararg formatArgs: Any?): String =
        Utils.getApp().getString(id, *formatArgs)

    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(Utils.getApp(), id)
}
