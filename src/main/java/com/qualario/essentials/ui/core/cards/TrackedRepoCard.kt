/*
 * Slot content for a tracked repository card: a release-notes indicator plus edit and delete
 * text-and-icon pairs, all resolved from resources at composition.
 */
package com.qualario.essentials.ui.core.cards

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R

/**
 * This is the only icon here with a content description. It is dimmed to half the alpha of
 * onSurfaceVariant.
 */
internal val trackedRepoReleaseNotesIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_release_alert_24),
        contentDescription = stringResource(R.string.label_release_notes),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    )
}

internal val trackedRepoEditText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.action_edit))
}

internal val trackedRepoEditIcon: @Composable (() -> Unit) = {
    Icon(painter = painterResource(R.drawable.rounded_edit_24), contentDescription = null)
}

internal val trackedRepoDeleteText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.action_delete))
}

/**
 * The error tint sets delete apart, while the edit icon keeps Icon's default content colour.
 */
internal val trackedRepoDeleteIcon: @Composable (() -> Unit) = {
    Icon(painter = painterResource(R.drawable.rounded_delete_24), contentDescription = null, tint = MaterialTheme.colorScheme.error)
}
