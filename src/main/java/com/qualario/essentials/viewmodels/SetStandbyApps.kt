/*
 * Publishes the loaded standby app list first, then marks standby loading as finished.
 */
package com.qualario.essentials.viewmodels

import com.qualario.essentials.domain.model.AppStandbyInfo

fun MainViewModel.setStandbyApps(appList: List<AppStandbyInfo>) {
    standbyAppsList.value = appList
    isStandbyAppsLoading.value = false
}
