/*
 * Orders AppStandbyInfo values by label ignoring case, so "camera" sorts before "Maps", though
 * plain comparison puts "M" first.
 */
package com.qualario.essentials.viewmodels

import com.qualario.essentials.domain.model.AppStandbyInfo

class StandbyAppLabelComparator : Comparator<AppStandbyInfo> {
    override fun compare(a: AppStandbyInfo, b: AppStandbyInfo): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
