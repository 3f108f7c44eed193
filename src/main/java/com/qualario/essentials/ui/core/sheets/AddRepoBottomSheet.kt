/*
 * The sheet that adds a GitHub repository to the App updates list, or edits a tracked one. The
 * user types "owner/name" and searches; the sheet then shows the repository, its newest release
 * with the APK it would install, the start of its README, the installed app it maps to (the one
 * matched by name, or one the user picks) and whether pre-releases count. Track saves it through
 * the view model and calls onAddRepo. While the sheet is open the view model's error (unknown
 * repository, no APK, rate limit) is shown here. Opened after prepareEdit, the field fills in with
 * the tracked repository's name once its details arrive.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.AppUpdatesViewModel

/**
 * Every view-model value is read as Compose state, so the sheet redraws when the view model
 * changes any of them. Only the typed query and the app picker flag live in the sheet itself. A
 * search runs only from the Search key or the search button, never while typing.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AddRepoBottomSheet(
    viewModel: AppUpdatesViewModel,
    onAddRepo: () -> Unit,
    onDismiss: () -> Unit
) {
    // The context goes to the view model's search and track calls; the view is only for haptics.
    val context = LocalContext.current
    val view = LocalView.current
    val searchResult by viewModel.searchResult
    val release by viewModel.latestRelease
    val readme by viewModel.readmeContent
    val selectedApp by viewModel.selectedApp
    val allowPreReleases by viewModel.allowPreReleases
    val isSearching by viewModel.isSearching
    val errorMessage by viewModel.errorMessage
    // Held by remember, so the typed text lasts only while the sheet stays in composition.
    var query by remember { mutableStateOf("") }
    var showAppPicker by remember { mutableStateOf(false) }

    // Keyed on searchResult and writing only into a blank field, so typed text is never
    // overwritten. For example, after prepareEdit the query is "" and the result's fullName fills
    // it; after the user searches "a/b", the field keeps "a/b".
    LaunchedEffect(searchResult) {
        searchResult?.let { if (query.isBlank()) query = it.fullName }
    }

    // Drawn beside the main sheet, not inside it. The picked app goes only to viewModel.selectApp,
    // and the flag is cleared only through the picker's onDismissRequest.
    if (showAppPicker) {
        SingleAppSelectionSheet(
            onDismissRequest = { showAppPicker = false },
            onAppSelected = { viewModel.selectApp(it) }
        )
    }

    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(stringResource(R.string.add_repo_title), style = MaterialTheme.typography.headlineSmall)
            // Shared by the keyboard's Search action and the trailing icon button, so both give
            // the same haptic and the same viewModel.searchRepo call.
            val search = {
                HapticUtil.performVirtualKeyHaptic(view)
                viewModel.searchRepo(context, query)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text(stringResource(R.string.add_repo_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                trailingIcon = {
                    IconButton(onClick = search, enabled = query.isNotBlank() && !isSearching) {
                        Icon(painterResource(R.drawable.rounded_search_24), stringResource(R.string.add_repo_search))
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )

            // Any message the view model holds is shown, whether it came from a search or from
            // something else.
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (isSearching) LoadingIndicator(Modifier.align(Alignment.CenterHorizontally))

            // Delegated state properties cannot be smart-cast, so they are copied to locals before
            // the null checks below.
            val info = searchResult
            val shownRelease = release
            // The details appear only when both the repository and its release are known; a
            // repository without a release shows no details and leaves Track disabled.
            if (info != null && shownRelease != null) {
                // One modifier is reused for every card. It clips before painting the background
                // so the fill gets the rounded corners, and pads after that so the content sits
                // inside the fill.
                val section = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceBright)
                    .padding(16.dp)
                Column(section, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(info.fullName, style = MaterialTheme.typography.titleMedium)
                    info.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // The APK name comes from pickApkAsset; when it finds no asset, the name slot
                    // in the string is left empty.
                    Text(
                        stringResource(
                            R.string.add_repo_release,
                            shownRelease.tagName,
                            AppUpdatesViewModel.pickApkAsset(shownRelease.assets)?.name.orEmpty()
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(section, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.add_repo_installed_app), style = MaterialTheme.typography.titleSmall)
                        // Shows "app name (package)" for the selected app, or the no-app text when
                        // nothing is selected.
                        Text(
                            selectedApp?.let { "${it.appName} (${it.packageName})" }
                                ?: stringResource(R.string.add_repo_no_app),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(onClick = { showAppPicker = true }) { Text(stringResource(R.string.add_repo_choose_app)) }
                }
                // The switch only passes the new value to the view model; the checked state shown
                // is the view model's allowPreReleases.
                Row(section, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.add_repo_pre_releases), Modifier.weight(1f))
                    Switch(checked = allowPreReleases, onCheckedChange = { viewModel.setAllowPreReleases(it) })
                }
                // A null or blank README hides this card. Longer READMEs are cut to 12 lines with
                // an ellipsis.
                readme?.takeIf { it.isNotBlank() }?.let {
                    Column(section) {
                        Text(stringResource(R.string.add_repo_readme), style = MaterialTheme.typography.titleSmall)
                        Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 12, overflow = TextOverflow.Ellipsis)
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.action_cancel))
                }
                // Enabled under the same condition that shows the details, and also not while a
                // search runs. trackRepo is called before onAddRepo. The sheet does not close
                // itself; closing is up to the caller's onAddRepo.
                Button(
                    onClick = {
                        HapticUtil.performMediumHaptic(view)
                        viewModel.trackRepo(context)
                        onAddRepo()
                    },
                    enabled = info != null && shownRelease != null && !isSearching,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.add_repo_track))
                }
            }
        }
    }
}
