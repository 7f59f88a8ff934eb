/*
 * Camera and storage requests both go through one private helper. It asks the utility library for
 * the permission group and forwards the library's granted or denied callback to the matching
 * lambda.
 */
package com.galmetra.lib.base.utils

import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils as UtilPermissions

object PermissionUtils {
    fun requestCamera(onGranted: () -> Unit, onDenied: () -> Unit) =
        request(PermissionConstants.CAMERA, onGranted, onDenied)

    fun requestStorage(onGranted: () -> Unit, onDenied: () -> Unit) =
        request(PermissionConstants.STORAGE, onGranted, onDenied)

    private fun request(permission: String, onGranted: () -> Unit, onDenied: () -> Unit) {
        UtilPermissions.permission(permission).callback(object : UtilPermissions.SimpleCallback {
            override fun onGranted() = onGranted.invoke()
            override fun onDenied() = onDenied.invoke()
        }).request()
    }
}
