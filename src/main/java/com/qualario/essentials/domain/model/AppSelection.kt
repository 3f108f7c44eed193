/*
 * One app in a saved app selection: its package name and whether it is switched on. Lists of these
 * are what the multi-app picker (AppSelectionSheet) loads and saves; an entry that is switched off
 * may be kept so a feature can remember apps the user turned off on purpose.
 */
package com.qualario.essentials.domain.model

data class AppSelection(
    val packageName: String,
    val isEnabled: Boolean
)
