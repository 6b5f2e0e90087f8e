/*
 * Declares a device-admin receiver that adds nothing to DeviceAdminReceiver's default behaviour.
 */
package com.calranex.stream;

import android.app.admin.DeviceAdminReceiver;

public final class CalranexDeviceAdminReceiver extends DeviceAdminReceiver {
}
