/*
 * Orders MapsChannel values by name, using the name's natural ordering without any lowercasing.
 */
package com.qualario.essentials.viewmodels

import com.qualario.essentials.domain.model.MapsChannel

class MapsChannelNameComparator : Comparator<MapsChannel> {
    override fun compare(a: MapsChannel, b: MapsChannel): Int =
        compareValues(a.name, b.name)
}
