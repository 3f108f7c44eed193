/*
 * Orders SnoozeChannel values by name in natural order; unlike the app comparators, case is not
 * folded.
 */
package com.qualario.essentials.viewmodels

import com.qualario.essentials.domain.model.SnoozeChannel

class SnoozeChannelNameComparator : Comparator<SnoozeChannel> {
    override fun compare(a: SnoozeChannel, b: SnoozeChannel): Int =
        compareValues(a.name, b.name)
}
