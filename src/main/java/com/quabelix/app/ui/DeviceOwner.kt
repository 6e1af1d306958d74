package com.quabelix.app.ui

import android.app.admin.DevicePolicyManager
import android.content.Context

/**
 * Whether this app is the device owner, which lets it install packages without a prompt.
 */
fun isDeviceOwnerInstalled(context: Context): Boolean {
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return false
    return dpm.isDeviceOwnerApp(context.packageName)
}
