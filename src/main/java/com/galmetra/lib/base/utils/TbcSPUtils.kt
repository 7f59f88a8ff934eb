package com.galmetra.lib.base.utils

import com.blankj.utilcode.util.SPUtils

/** The app's key-value store. */
object TbcSPUtils {
    fun getSP(): SPUtils = SPUtils.getInstance()
}
