/*
 * Replaces both Compose states with the given lists: labels and packages are written together,
 * labels first, then packages.
 */
package com.qualario.essentials.ui.features.consciousgate

import androidx.compose.runtime.MutableState

internal fun applySelectedApps(
    labels: List<String>,
    packages: List<String>,
    selectedAppLabels: MutableState<List<String>>,
    selectedAppPackages: MutableState<List<String>>
) {
    selectedAppLabels.value = labels
    selectedAppPackages.value = packages
}
