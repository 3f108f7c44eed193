/*
 * The calendar provider for the tests: answers the Calendars and Instances queries from the rows a
 * test puts in [calendars] and [instances], as the device's provider would (Instances as the
 * provider returns them, sorted by start; the caller filters the window).
 */
package com.qualario.essentials.devicefeatures

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

class CalendarProviderStandIn : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val rows = if (uri.toString().startsWith(CalendarContract.Instances.CONTENT_URI.toString())) instances else calendars
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply {
            rows.sortedBy { it[CalendarContract.Instances.BEGIN] as? Long ?: 0L }.forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val calendars = mutableListOf<Map<String, Any?>>()
        val instances = mutableListOf<Map<String, Any?>>()
    }
}
