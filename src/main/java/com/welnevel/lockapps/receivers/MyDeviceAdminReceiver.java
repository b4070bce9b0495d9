package com.welnevel.lockapps.receivers;

import android.app.admin.DeviceAdminReceiver;

/** The device administrator that protects the app from being uninstalled. */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
