package com.qualario.essentials.ui.components

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Data class representing an item in a toolbar
 */
data class ToolbarItem(
    @param:DrawableRes val iconRes: Int,
    @param:StringRes val labelRes: Int,
    val onClick: () -> Unit,
    val hasBadge: Boolean = false
)
