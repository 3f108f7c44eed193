/*
 * Refreshes the battery widget's instances in response to system broadcasts. A configuration
 * change re-renders every instance after a half-second wait. Power, battery-level, Bluetooth and
 * widget-update events reload the Bluetooth device batteries and settings, store them, write them
 * into each instance's Glance state and re-render it, then send a permission-restricted request
 * broadcast to another package. The work runs in coroutines on a new MainScope, so onReceive
 * returns before it finishes, and any exception inside them is logged rather than thrown.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatteriesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BatteriesWidget()

    override fun onReceive(context: Context, intent: android.content.Intent) {
        // The base receiver's own handling runs first, before the extra work for the actions
        // below.
        super.onReceive(context, intent)
        
        // With no action, only the base handling above takes place.
        val action = intent.action ?: return
        
        if (action == android.content.Intent.ACTION_CONFIGURATION_CHANGED) {
            // If the widget service is unavailable, nothing is launched.
            val appWidgetManager = context.getSystemService(Context.APPWIDGET_SERVICE) as? android.appwidget.AppWidgetManager ?: return
            
            kotlinx.coroutines.MainScope().launch {
                try {
                    val glanceAppWidgetManager = androidx.glance.appwidget.GlanceAppWidgetManager(context)
                    // The instance ids are read and re-rendered only after 500 ms have passed
                    // since the broadcast.
                    delay(500)
                    val glanceIds = glanceAppWidgetManager.getGlanceIds(BatteriesWidget::class.java)
                    glanceIds.forEach { glanceId ->
                        glanceAppWidget.update(context, glanceId)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("BatteriesWidget", "Error updating widget on config change", e)
                }
            }
            // Configuration changes end here and never reach the data reload below.
            return
        }

        // Handle updates for battery, Bluetooth and app widget update events
        if (action == android.content.Intent.ACTION_POWER_CONNECTED || 
            action == android.content.Intent.ACTION_POWER_DISCONNECTED ||
            action == android.content.Intent.ACTION_BATTERY_LOW ||
            action == android.content.Intent.ACTION_BATTERY_OKAY ||
            action == "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED" ||
            action == "android.bluetooth.device.action.ACL_CONNECTED" ||
            action == "android.bluetooth.device.action.ACL_DISCONNECTED" ||
            action == android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED ||
            action == android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            
            // A missing widget service skips both the coroutine and the request broadcast.
            val appWidgetManager = context.getSystemService(Context.APPWIDGET_SERVICE) as? android.appwidget.AppWidgetManager ?: return
            
            // Use coroutine to fetch and update
            kotlinx.coroutines.MainScope().launch {
                try {
                    val glanceAppWidgetManager = androidx.glance.appwidget.GlanceAppWidgetManager(context)
                    
                    // Fetch bluetooth battery data
                    val repository = com.qualario.essentials.data.repository.SettingsRepository(context)
                    // Devices are queried only when the setting is on and permission is held;
                    // otherwise an empty list is used.
                    val hasBluetoothPermission = com.qualario.essentials.utils.PermissionUtils.hasBluetoothPermission(context)
                    val showBluetooth = repository.isBluetoothDevicesEnabled()
                    
                    val pairedDevices = if (showBluetooth && hasBluetoothPermission) {
                        // The paired-device battery query runs on the IO dispatcher, off the main
                        // thread.
                        withContext(kotlinx.coroutines.Dispatchers.IO) {
                            com.qualario.essentials.utils.BluetoothBatteryUtils.getPairedDevicesBattery(context)
                        }
                    } else emptyList()
                    
                    // The list is saved even when empty, so turning the feature off replaces
                    // earlier device data with an empty list.
                    repository.saveBluetoothDevicesBattery(pairedDevices)
                    
                    // Calculate data once per update cycle
                    val maxDevices = repository.getBatteryWidgetMaxDevices()
                    // The settings and the JSON string are computed once before the loop, so every
                    // instance receives identical values.
                    val gson = com.google.gson.Gson()
                    val jsonString = gson.toJson(pairedDevices)

                    val glanceIds = glanceAppWidgetManager.getGlanceIds(BatteriesWidget::class.java)
                    glanceIds.forEach { glanceId ->
                        // Update states for all glance ids
                        androidx.glance.appwidget.state.updateAppWidgetState(context, glanceId) { prefs ->
                            val keyShow = androidx.datastore.preferences.core.booleanPreferencesKey("show_bluetooth_devices")
                            val keyDevices = androidx.datastore.preferences.core.stringPreferencesKey("bluetooth_devices_battery")
                            val keyMax = androidx.datastore.preferences.core.intPreferencesKey("battery_widget_max_devices")
                            prefs[keyShow] = showBluetooth
                            prefs[keyDevices] = jsonString
                            prefs[keyMax] = maxDevices
                            // The Mac's readings live in the settings; the widget reads them here.
                            prefs[booleanPreferencesKey("airsync_connection_enabled")] =
                                repository.getBoolean("airsync_connection_enabled")
                            prefs[booleanPreferencesKey("airsync_mac_connected")] =
                                repository.getBoolean("airsync_mac_connected")
                            prefs[intPreferencesKey("mac_battery_level")] = repository.getInt("mac_battery_level", -1)
                            prefs[booleanPreferencesKey("mac_battery_is_charging")] =
                                repository.getBoolean("mac_battery_is_charging")
                        }
                        glanceAppWidget.update(context, glanceId)
                    }

                } catch (e: Exception) {
                    android.util.Log.e("BatteriesWidget", "Error updating widget", e)
                }
            }

            // Bridge: ask AirSync to re-send Mac battery data
            try {
                // This runs outside the coroutine, so the request goes out even if the reload
                // fails and may be sent before it completes. It targets a single package, and only
                // receivers holding the given permission get it. Any exception from sending is
                // swallowed.
                context.sendBroadcast(
                    android.content.Intent("com.example.airsync.action.REQUEST_MAC_BATTERY").apply {
                        `package` = "com.example.airsync"
                    },
                    "com.example.permission.ESSENTIALS_AIRSYNC_BRIDGE"
                )
            } catch (_: Exception) {
                // Failures are ignored
            }
        }
    }
}
