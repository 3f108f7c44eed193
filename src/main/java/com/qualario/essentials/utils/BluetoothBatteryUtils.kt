/*
 * Collects battery levels for every bonded Bluetooth device and, when separate channels are
 * enabled in settings, per-part levels too. getPairedDevicesBattery walks the bonded set and reads
 * each overall level through reflection. It then asks one PartReader for the left, right and case
 * values. PartReader tries the hidden metadata call first; after the first failure it switches to
 * a dumpsys parse, which is built once and shared by every later device. A device with no usable
 * reading is dropped.
 */
package com.qualario.essentials.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import com.qualario.essentials.data.repository.SettingsRepository
import java.util.LinkedHashMap
import kotlin.text.Charsets

object BluetoothBatteryUtils {
    private const val TAG = "BtBattery"

    // Reads per-part battery levels from device metadata, falling back to a parsed bluetooth_manager dump
    private class PartReader(private val context: Context) {
        /**
         * Built on the first fallback read, so the shell command runs at most once per reader, and
         * never if reflection keeps working.
         */
        private val dump: Map<String, Map<Int, String>> by lazy { loadDump() }

        /**
         * Set on the first reflection failure; from then on every read goes straight to the dump.
         */
        private var reflectionBlocked = false

        // Maps the last five address characters of each device to its custom metadata rows
        private fun loadDump(): Map<String, Map<Int, String>> {
            // An empty map makes every dump lookup return null.
            if (!ShellUtils.isAvailable(context) || !ShellUtils.hasPermission(context)) {
                return emptyMap()
            }
            val output = ShellUtils.runCommandWithOutput(
                context,
                "dumpsys bluetooth_manager | grep -E 'Device:|Custom Metadata:|^ +[0-9]+ '",
                allowAuxFallback = false
            ) ?: return emptyMap()

            val devices = HashMap<String, MutableMap<Int, String>>()
            var current: String? = null
            var inMetadata = false
            // Only the last five characters are kept, uppercased, so "aa:bb:cc:dd:e1:f2" becomes
            // "E1:F2", the same key that read derives from device.address.
            val deviceLine = Regex("^\\s*Device:\\s+([0-9A-Fa-f:X]{17})")
            // Matches an indented numeric key and its value, e.g. "   10 85" gives key 10 and
            // value "85".
            val row = Regex("^\\s+(\\d+)\\s+(\\S.*)$")
            for (line in output.lineSequence()) {
                val dm = deviceLine.find(line)
                if (dm != null) {
                    current = dm.groupValues[1].takeLast(5).uppercase()
                    inMetadata = false
                    continue
                }
                // Lines before the first Device: header have no owner and are skipped.
                val owner = current ?: continue
                if (line.trim() == "Custom Metadata:") {
                    inMetadata = true
                    continue
                }
                if (!inMetadata) continue
                val rm = row.find(line)
                if (rm != null) {
                    // A repeated key for the same device overwrites the earlier value.
                    devices.getOrPut(owner) { LinkedHashMap() }[rm.groupValues[1].toInt()] =
                        rm.groupValues[2].trim()
                } else if (!line.contains("Key") && !line.contains("---") && line.isNotBlank()) {
                    // Any other non-blank line without "Key" or "---" ends the metadata section
                    // until the next Custom Metadata: line.
                    inMetadata = false
                }
            }
            Log.d(TAG, "dump parsed for ${devices.size} devices")
            return devices
        }

        /**
         * Returns a level in 0..100, or null when the value is absent, non-numeric or out of
         * range.
         */
        fun read(device: BluetoothDevice, key: Int): Int? {
            if (!reflectionBlocked) {
                try {
                    val raw = device.javaClass
                        .getMethod("getMetadata", Int::class.javaPrimitiveType)
                        .invoke(device, key) as? ByteArray
                    // The bytes are decoded as UTF-8 text, so the bytes of "85" give 85. A null
                    // array returns null without consulting the dump.
                    return raw?.toString(Charsets.UTF_8)?.trim()?.toIntOrNull()?.takeIf { it in 0..100 }
                } catch (e: Throwable) {
                    // Any throwable disables reflection for all later reads by this reader.
                    reflectionBlocked = true
                    Log.w(TAG, "metadata api blocked, using dump", e.cause ?: e)
                }
            }
            val value = dump[device.address.takeLast(5).uppercase()]?.get(key)
                ?.toIntOrNull()?.takeIf { it in 0..100 }
            Log.d(TAG, "${device.address} key=$key dump=$value")
            return value
        }
    }

    // Metadata keys for the untethered left, right and case battery levels
    private const val KEY_LEFT = 10
    private const val KEY_RIGHT = 11
    private const val KEY_CASE = 12

    data class BluetoothDeviceBattery(
        val name: String,
        val level: Int,
        val address: String,
        val left: Int? = null,
        val right: Int? = null,
        val case: Int? = null
    ) {
        val hasParts: Boolean get() = left != null || right != null || case != null
    }

    /**
     * Returns an empty list when there is no adapter, the adapter is off, or a SecurityException
     * is thrown.
     */
    @SuppressLint("MissingPermission")
    fun getPairedDevicesBattery(context: Context): List<BluetoothDeviceBattery> {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter: BluetoothAdapter = bluetoothManager?.adapter ?: return emptyList()

        val isEnabled = try {
            bluetoothAdapter.isEnabled
        } catch (_: SecurityException) {
            false
        }
        if (!isEnabled) return emptyList()

        val bondedDevices: Set<BluetoothDevice> = try {
            bluetoothAdapter.bondedDevices
        } catch (_: SecurityException) {
            return emptyList()
        }

        val results = mutableListOf<BluetoothDeviceBattery>()
        // A new reader per call, so the dump is parsed at most once per call.
        val reader = PartReader(context)
        val separateChannels =
            SettingsRepository(context).isBatterySeparateChannelsEnabled()

        for (device in bondedDevices) {
            try {
                val method = device.javaClass.getMethod("getBatteryLevel")
                // The code treats -1 as an unknown overall level.
                val batteryLevel = method.invoke(device) as Int

                val left = if (separateChannels) reader.read(device, KEY_LEFT) else null
                val right = if (separateChannels) reader.read(device, KEY_RIGHT) else null
                val case = if (separateChannels) reader.read(device, KEY_CASE) else null

                if (batteryLevel == -1 && left == null && right == null && case == null) continue

                val name = device.alias ?: device.name ?: "Unknown"
                // The reported level wins; otherwise the lower earbud, then the case. For example,
                // left 80 and right 60 give 60, and a case of 40 alone gives 40.
                val level = when {
                    batteryLevel != -1 -> batteryLevel
                    else -> listOfNotNull(left, right).minOrNull() ?: case ?: -1
                }
                results.add(
                    BluetoothDeviceBattery(
                        name = name,
                        level = level,
                        address = device.address,
                        left = left,
                        right = right,
                        case = case
                    )
                )
            } catch (_: Exception) {
                // Ignore devices that don't support reflection or return an error
            }
        }
        return results
    }
}
