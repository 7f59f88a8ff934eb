/*
 * Wraps one MaterialDialog with a message and two buttons. Only the positive button runs an
 * action; the negative one just dismisses the dialog.
 */
package com.galmetra.lib.base.utils

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.AppUtils

object DialogUtils {
    /** Asks whether to leave; confirming exits the app. */
    fun showAppExitDialog(context: Context) {
        MaterialDialog(context).show {
            message(text = "确定要退出应用吗？")
            positiveButton(text = "退出") { AppUtils.exitApp() }
            negativeButton(text = "取消")
        }
    }
}
