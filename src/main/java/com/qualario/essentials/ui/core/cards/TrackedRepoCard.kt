/*
 * Slot content for a tracked repository card: a release-notes indicator plus edit and delete
 * text-and-icon pairs, all resolved from resources at composition.
 * TrackedRepoCard itself shows one tracked repository: its name, newest release tag and mapped app,
 * a button that updates or installs it (or shows its notes when it is up to date), a menu to edit
 * or untrack it, and the download's status and progress while its APK is fetched.
 */
package com.qualario.essentials.ui.core.cards

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.TrackedRepo
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem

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

/**
 * @param installStatus what the running download of this repository does, or null when none runs.
 * @param installProgress that download's progress, 0f to 1f.
 * @param onUpdate called by the card's button: download icon when an update is pending or the app
 *   is not installed, release-notes icon when it is up to date.
 * @param onDetails called when the card itself is tapped.
 */
@Composable
fun TrackedRepoCard(
    repo: TrackedRepo,
    isRefreshing: Boolean,
    installStatus: String?,
    installProgress: Float,
    onEdit: () -> Unit,
    onUpdate: () -> Unit,
    onDelete: () -> Unit,
    onDetails: () -> Unit
) {
    var menuExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceBright)
            .clickable(onClick = onDetails)
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(repo.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(repo.fullName, repo.latestTagName.ifBlank { null }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                repo.mappedPackageName?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (isRefreshing) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            } else {
                IconButton(onClick = onUpdate, enabled = installStatus == null) {
                    when {
                        repo.isUpdateAvailable -> Icon(
                            painterResource(R.drawable.rounded_download_24),
                            contentDescription = stringResource(R.string.tracked_repo_update)
                        )
                        repo.mappedPackageName == null -> Icon(
                            painterResource(R.drawable.rounded_download_24),
                            contentDescription = stringResource(R.string.tracked_repo_install)
                        )
                        else -> trackedRepoReleaseNotesIcon()
                    }
                }
            }
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(
                        painterResource(R.drawable.rounded_more_vert_24),
                        contentDescription = stringResource(R.string.tracked_repo_more)
                    )
                }
                SegmentedDropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    SegmentedDropdownMenuItem(
                        text = trackedRepoEditText,
                        onClick = { menuExpanded = false; onEdit() },
                        leadingIcon = trackedRepoEditIcon
                    )
                    SegmentedDropdownMenuItem(
                        text = trackedRepoDeleteText,
                        onClick = { menuExpanded = false; onDelete() },
                        leadingIcon = trackedRepoDeleteIcon
                    )
                }
            }
        }
        if (installStatus != null) {
            Text(installStatus, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            LinearProgressIndicator(progress = { installProgress }, modifier = Modifier.fillMaxWidth().padding(end = 12.dp))
        }
    }
}
