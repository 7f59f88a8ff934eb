/*
 * Builds a coloured CharSequence: both resources are read through ResUtils, and the colour is
 * applied as a foreground span over the whole string.
 */
package com.galmetra.lib.base.utils

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.blankj.utilcode.util.SpanUtils

object StringFormatUtils {
    /** The string stringRes drawn in the colour colorRes. */
    fun formatColorCharSequence(@StringRes stringRes: Int, @ColorRes colorRes: Int): CharSequence =
        SpanUtils().append(ResUtils.getString(stringRes)).setForegroundColor(ResUtils.getColor(colorRes)).create()
}
