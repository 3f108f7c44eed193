/*
 * Orders map entries by their string keys alone, ignoring the values.
 */
package com.qualario.essentials.ui.features.system

class NotificationEntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
