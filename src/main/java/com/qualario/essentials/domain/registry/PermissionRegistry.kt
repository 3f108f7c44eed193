/*
 * Answers which features need a permission, from the permissionKeys of the features in
 * FeatureRegistry. Keys are matched to AppPermission ignoring case; the answer is the features'
 * title string resources, in registry order. Features whose keys follow a setting are asked
 * again on every call.
 */
package com.qualario.essentials.domain.registry

import com.qualario.essentials.domain.model.AppPermission

object PermissionRegistry {
    fun getFeatures(p: AppPermission): List<Int> =
        FeatureRegistry.allFeatures
            .filter { feature -> feature.permissionKeys.any { AppPermission.fromKey(it) == p } }
            .map { it.titleRes }
}
