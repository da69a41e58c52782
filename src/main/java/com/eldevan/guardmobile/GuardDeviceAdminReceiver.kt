/*
 * The device admin receiver that MainActivity's admin button asks the system to enable, so that
 * the app cannot be uninstalled without the parent first turning the admin off.
 */
package com.eldevan.guardmobile

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

class GuardDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun adminComponent(context: Context): ComponentName =
            ComponentName(context, GuardDeviceAdminReceiver::class.java)

        fun isActive(context: Context): Boolean =
            (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .isAdminActive(adminComponent(context))
    }
}
