/*
 * What a permission card shows: icon, title, description, the features that need it, and its
 * buttons with their click handlers. Title, description and feature names hold either a string
 * resource id or plain text. The primary constructor is the one PermissionUIHelper fills; the
 * short one takes the names other screens use, and the cards read the aliases below.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class PermissionItem(
    @DrawableRes val icon: Int,
    val title: Any,
    val description: Any,
    val dependentFeatures: List<Any> = emptyList(),
    @StringRes val actionButtonText: Int,
    val onActionClick: () -> Unit,
    /** True once the permission is granted; the action button then reads as done. */
    val isActionEnabled: Boolean,
    @StringRes val secondaryActionText: Int? = null,
    val onSecondaryActionClick: (() -> Unit)? = null,
    @StringRes val roleActionText: Int? = null,
    val isActionRoleAvailable: Boolean = false,
    val onActionRoleClick: (() -> Unit)? = null,
    @StringRes val instructions: Int? = null
) {
    constructor(
        @DrawableRes icon: Int,
        title: Any,
        description: Any,
        features: List<Any>,
        @StringRes actionText: Int,
        onAction: () -> Unit,
        isGranted: Boolean
    ) : this(
        icon = icon,
        title = title,
        description = description,
        dependentFeatures = features,
        actionButtonText = actionText,
        onActionClick = onAction,
        isActionEnabled = isGranted
    )

    val iconRes: Int get() = icon
    val isGranted: Boolean get() = isActionEnabled
    val actionLabel: Int? get() = actionButtonText
    val action: (() -> Unit)? get() = onActionClick
    val secondaryActionLabel: Int? get() = secondaryActionText
    val secondaryAction: (() -> Unit)? get() = onSecondaryActionClick
}
