/*
 * Keeps one saved list of device addresses with a separator and uses it to order and hide
 * Bluetooth devices. load merges that list with the devices present now to build an editable
 * arrangement. save writes an edited arrangement back and re-inserts saved devices the edit did
 * not include. apply reads the same setting to drop hidden items and sort the rest. All three
 * share only the stored string, so save's result is what later load and apply calls see.
 */
package com.qualario.essentials.utils

import android.content.Context
import com.qualario.essentials.data.repository.SettingsRepository

/**
 * Persistent ordering for Bluetooth devices.
 *
 * The user's arrangement is stored explicitly and re-applied every time the candidate set is built.
 *
 * Two pieces live inside one ordering list:
 * - **Devices, by address.** Addresses are unique, while names can repeat. Entries for devices that are currently absent are kept untouched, so a device keeps its
 *   place while it is disconnected.
 * - **The separator** ([SEPARATOR]). Everything above it is shown, everything below is hidden.
 *
 * Stored as a comma-separated string in the settings repository.
 */
object BluetoothDeviceOrder {

    private const val KEY = "bluetooth_device_order"

    const val PHONE = "__phone"
    const val MAC = "__mac"
    const val SEPARATOR = "|"

    /**
     * Splits on commas and drops blank pieces, so a missing or empty setting gives an empty list.
     */
    private fun saved(context: Context): List<String> =
        SettingsRepository(context).getString(KEY, null)?.split(",")?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Sorts [addresses] by the saved arrangement; unsaved devices keep their incoming order and land above the separator,
     * except those in [hiddenByDefault], which land below it.
     */
    fun load(context: Context, addresses: List<String>, hiddenByDefault: Set<String> = emptySet()): List<String> {
        val saved = saved(context)
        // Saved entries for devices not in the current candidate set are dropped from this result
        // only, and distinct collapses repeated entries.
        val kept = saved.filter { it in addresses || it == SEPARATOR }.distinct()
        // No separator saved yet: everything starts above it.
        val withSeparator = if (SEPARATOR in kept) kept else kept + SEPARATOR
        val split = withSeparator.indexOf(SEPARATOR)
        val fresh = addresses.filterNot { it in withSeparator }
        // A default-hidden device that is not yet in the saved list starts below the separator.
        // A device already in the saved list is not "fresh" and keeps its saved place.
        val freshHidden = fresh.filter { it in hiddenByDefault }
        val freshShown = fresh.filterNot { it in hiddenByDefault }
        // Example: saved [A, |, B], addresses [B, C, D], hiddenByDefault {D} gives kept [|, B],
        // fresh [C, D], and the result [C, |, B, D].
        return withSeparator.take(split) + freshShown + withSeparator.drop(split) + freshHidden
    }

    fun save(context: Context, order: List<String>) {
        val saved = saved(context)
        // With no saved separator, every saved entry counts as above it.
        val savedSplit = saved.indexOf(SEPARATOR).let { if (it < 0) saved.size else it }
        // Devices missing from the given order keep their previous side of the separator.
        val absent = saved.filterNot { it == SEPARATOR || it in order }
        val absentAbove = absent.filter { saved.indexOf(it) < savedSplit }
        val absentBelow = absent.filter { saved.indexOf(it) >= savedSplit }
        // An order without a separator shows everything it holds.
        val split = order.indexOf(SEPARATOR).let { if (it < 0) order.size else it }
        // Example: saved [A, X, |, Y], order [B, |, A] gives absent [X, Y], with X placed above
        // and Y below, so the stored list is [B, X, |, A, Y].
        val merged = order.take(split) + absentAbove + order.drop(split) + absentBelow
        SettingsRepository(context).putString(KEY, merged.joinToString(","))
    }

    /** Visible addresses only (above the separator), in the user's priority order. */
    fun visibleAddresses(context: Context, addresses: List<String>): List<String> = apply(context, addresses) { it }

    /**
     * Filter out the hidden tail of the order, then sort [items] by it.
     *
     * Separated from [visibleAddresses] because the items are not always bare addresses; [address] extracts the address of each one.
     */
    fun <T> apply(context: Context, items: List<T>, address: (T) -> String): List<T> {
        val order = saved(context)
        // With nothing saved, items come back unchanged: not filtered and not reordered.
        if (order.isEmpty()) return items
        val split = order.indexOf(SEPARATOR).let { if (it < 0) order.size else it }
        val visible = order.take(split)
        // Only entries after the separator are hidden, so items that were never saved stay
        // visible.
        val hidden = order.drop(split + 1).toSet()
        return items
            .filterNot { address(it) in hidden }
            .sortedBy { c -> visible.indexOf(address(c)).let { if (it < 0) Int.MAX_VALUE else it } }
    }
}
