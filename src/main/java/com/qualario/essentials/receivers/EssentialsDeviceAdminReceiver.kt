/*
 * The app's device admin: once the user activates it, the app may lock the screen (the only
 * policy it asks for, in res/xml/device_admin_rules.xml).
 */
package com.qualario.essentials.receivers

import android.app.admin.DeviceAdminReceiver

class EssentialsDeviceAdminReceiver : DeviceAdminReceiver()
