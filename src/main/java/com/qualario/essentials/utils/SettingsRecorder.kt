/*
 * Records which system settings the user changes: snapshot reads every row of the system, secure
 * and global settings tables through their content URIs, keyed "TABLE/name"; diff compares two
 * snapshots and turns each added or changed row into a settings entry holding its new value (a
 * removed row has no value to restore and is left out).
 */
package com.qualario.essentials.utils

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.qualario.essentials.domain.diy.Action

object SettingsRecorder {

    private val tables = mapOf(
        Action.SettingsTable.SYSTEM to Settings.System.CONTENT_URI,
        Action.SettingsTable.SECURE to Settings.Secure.CONTENT_URI,
        Action.SettingsTable.GLOBAL to Settings.Global.CONTENT_URI
    )

    /** Every readable setting as "TABLE/name" to its value; a table that can't be read is skipped. */
    fun snapshot(context: Context): Map<String, String> {
        val result = mutableMapOf<String, String>()
        tables.forEach { (table, uri) -> readTable(context, uri) { name, value -> result["${table.name}/$name"] = value } }
        return result
    }

    /** The settings whose value is new or different in [after], in [after]'s order. */
    fun diff(before: Map<String, String>, after: Map<String, String>): List<Action.SettingsEntry> =
        after.filter { (key, value) -> before[key] != value }.mapNotNull { (key, value) ->
            val table = Action.SettingsTable.entries.firstOrNull { key.startsWith(it.name + "/") }
                ?: return@mapNotNull null
            Action.SettingsEntry(table, key.substringAfter('/'), value)
        }

    private fun readTable(context: Context, uri: Uri, onRow: (String, String) -> Unit) {
        runCatching {
            context.contentResolver.query(uri, arrayOf("name", "value"), null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0) ?: continue
                    onRow(name, cursor.getString(1).orEmpty())
                }
            }
        }
    }
}
