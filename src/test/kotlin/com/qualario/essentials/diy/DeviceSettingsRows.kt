/*
 * The host's part for the settings recorder: Robolectric keeps settings but does not list them
 * through the settings provider's content URIs as a device does. This provider answers those
 * queries with the rows of the keys a test names, each read back from the Robolectric device.
 */
package com.qualario.essentials.diy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import org.robolectric.Robolectric

class DeviceSettingsRows : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        val resolver = context!!.contentResolver
        val table = uri.pathSegments.firstOrNull()
        return MatrixCursor(arrayOf("name", "value")).apply {
            keys.forEach { key ->
                val value = when (table) {
                    "system" -> Settings.System.getString(resolver, key)
                    "secure" -> Settings.Secure.getString(resolver, key)
                    "global" -> Settings.Global.getString(resolver, key)
                    else -> null
                }
                if (value != null) addRow(arrayOf(key, value))
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /** The setting names the device lists, in every table. */
        var keys: List<String> = emptyList()

        fun install(vararg names: String) {
            keys = names.toList()
            Robolectric.setupContentProvider(DeviceSettingsRows::class.java, "settings")
        }
    }
}
