/*
 * Shows a screen of tracked repositories grouped by install and update state, and lets the user
 * refresh them, add, edit, update or untrack each one, read release notes, and import or export
 * the tracked list as JSON. Screen state comes from AppUpdatesViewModel, and the pitch-black and
 * motion-blur settings come from MainViewModel. Every user action is sent back to the view model
 * as a call, and the view model's observable state then recomposes the screen. The release-notes
 * sheet is driven only by a remembered repo fullName, which is resolved against the current
 * tracked list on each recomposition. When the screen first appears it starts settings and Wi-Fi
 * monitoring and runs an update check.
 */
package com.qualario.essentials

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.domain.model.UpdateInfo
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.core.cards.TrackedRepoCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.AddRepoBottomSheet
import com.qualario.essentials.ui.core.sheets.UpdateBottomSheet
import com.qualario.essentials.ui.modifiers.scrollMotionBlur
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.AppUpdatesViewModel
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Activity that hosts the app-updates screen; all of its UI and state wiring lives in the Compose
 * tree set up in onCreate.
 */
class AppUpdatesActivity : AppCompatActivity() {

    @OptIn(
        ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class
    )
    /**
     * Sets up transparent system bars, then builds the whole screen in setContent. The view models
     * are obtained with viewModel() inside composition, so they are scoped to this activity and
     * outlive configuration changes, while the remember-based flags below do not survive them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SystemBarStyle.auto with transparent light and dark scrims lets the content draw behind
        // both bars, and the bar icon colours follow the system light or dark theme.
        enableEdgeToEdge(
            statusBarStyle = androidx.activity.SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = androidx.activity.SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            )
        )

        // isNavigationBarContrastEnforced exists only from API 29, hence the version guard;
        // turning it off stops the system adding a contrast scrim behind the transparent
        // navigation bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        setContent {
            val context = LocalContext.current
            val view = LocalView.current
            // Both view models come from the activity's ViewModelStore, so repeated calls during
            // recomposition return the same instances.
            val mainViewModel: MainViewModel = viewModel()
            val viewModel: AppUpdatesViewModel = viewModel()
            val isAmoledMode by mainViewModel.isPitchBlackThemeEnabled
            val trackedRepos by viewModel.trackedRepos
            val isLoading by viewModel.isLoading
            val refreshingRepoIds by viewModel.refreshingRepoIds

            // Progress logic
            val updateProgress by viewModel.updateProgress
            // Smooths the raw update progress for the refresh button's indicator. Any value of
            // zero or below becomes 0, so a progress of -1f animates to 0f, while a value of 0.4f
            // is tweened toward 0.4f by the standard progress animation spec.
            val animatedProgress by animateFloatAsState(
                targetValue = if (updateProgress > 0f) updateProgress else 0f,
                animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec,
                label = "Progress"
            )

            // Controls whether the add or edit repository sheet is shown; edit reuses it after
            // prepareEdit has loaded the repo into the view model.
            var showAddRepoSheet by remember { mutableStateOf(false) }
            val errorMessage by viewModel.errorMessage

            // Export flow: CreateDocument asks the user for a target file with a JSON MIME type,
            // and a null uri means the picker was cancelled, so nothing happens.
            val exportLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
                androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/json")
            ) { uri ->
                if (uri != null) {
                    try {
                        // If openOutputStream returns null, neither toast appears. The success
                        // toast shows only after exportTrackedRepos returns without throwing, and
                        // use closes the stream even when the export throws.
                        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                            viewModel.exportTrackedRepos(context, outputStream)
                            android.widget.Toast.makeText(
                                context,
                                context.getString(R.string.msg_export_success),
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Any exception from opening the stream or from the export lands here and
                        // gives the same failure toast.
                        android.widget.Toast.makeText(
                            context,
                            context.getString(R.string.msg_export_failed),
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        e.printStackTrace()
                    }
                }
            }

            // Import flow: OpenDocument lets the user pick an existing file, and a null uri
            // (picker cancelled) is ignored.
            val importLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
                androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
            ) { uri ->
                if (uri != null) {
                    try {
                        // importTrackedRepos reports success as a Boolean, so a false return and a
                        // thrown exception both end in the same import-failed toast.
                        context.contentResolver.openInputStream(uri)?.use { inputStream ->
                            if (viewModel.importTrackedRepos(context, inputStream)) {
                                android.widget.Toast.makeText(
                                    context,
                                    context.getString(R.string.msg_import_success),
                                    android.widget.Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                android.widget.Toast.makeText(
                                    context,
                                    context.getString(R.string.msg_import_failed),
                                    android.widget.Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(
                            context,
                            context.getString(R.string.msg_import_failed),
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        e.printStackTrace()
                    }
                }
            }

            // Restarts whenever errorMessage changes. While the add-repo sheet is open the message
            // is neither toasted nor cleared, so it stays in the view model. Otherwise it is shown
            // once as a long toast and then cleared.
            LaunchedEffect(errorMessage) {
                errorMessage?.let { msg ->
                    if (!showAddRepoSheet) {
                        android.widget.Toast.makeText(
                            context,
                            msg,
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        viewModel.clearError()
                    }
                }
            }

            // State to track which repo's notes are being shown (by fullName)
            var repoToShowReleaseNotesFullName by remember { mutableStateOf<String?>(null) }

            // Keyed on Unit, so it runs once when this content enters composition. It loads
            // settings and starts Wi-Fi monitoring through the main view model.
            LaunchedEffect(Unit) {
                mainViewModel.initSettings(context)
                mainViewModel.startMonitorWiFi(context)
            }

            // pureBlack follows the pitch-black (AMOLED) setting, so toggling it recomposes the
            // whole screen with the other palette.
            EssentialsTheme(pitchBlackTheme = isAmoledMode) {
                val topAppBarState = rememberTopAppBarState()
                // With enterAlways the top bar collapses as the list scrolls down and comes back
                // on any upward scroll. It reacts through the nestedScroll connection attached to
                // the Scaffold below.
                val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior(topAppBarState)

                // Adding and dismissing both close the sheet and clear the view model's search, so
                // the next opening starts with an empty search.
                if (showAddRepoSheet) {
                    AddRepoBottomSheet(
                        viewModel = viewModel,
                        onAddRepo = { showAddRepoSheet = false; viewModel.clearSearch() }, // Dismiss on add
                        onDismiss = { showAddRepoSheet = false; viewModel.clearSearch() }
                    )
                }

                // Show Update Sheet for Release Notes (View Logic Only)
                repoToShowReleaseNotesFullName?.let { fullName ->
                    val repo = trackedRepos.find { it.fullName == fullName }
                    // The repo is looked up by fullName on every recomposition, so the sheet picks
                    // up fields that arrive later, such as release notes fetched after the sheet
                    // opens. If the repo is no longer tracked, the state is reset to null and the
                    // sheet disappears.
                    if (repo != null) {
                        // A null or blank release body is treated as still loading, so the sheet
                        // shows a loading state until fetchReleaseNotesIfNeeded fills it in.
                        val isLoadingNotes = repo.latestReleaseBody.isNullOrBlank()
                        // Adapts the tracked repo to the UpdateInfo the sheet expects, with
                        // missing notes and URLs replaced by empty strings.
                        val mockUpdateInfo = UpdateInfo(
                            versionName = repo.latestTagName,
                            releaseNotes = repo.latestReleaseBody ?: "",
                            downloadUrl = repo.downloadUrl ?: "",
                            htmlUrl = repo.latestReleaseUrl ?: "",
                            isUpdateAvailable = repo.isUpdateAvailable
                        )

                        UpdateBottomSheet(
                            updateInfo = mockUpdateInfo,
                            isLoadingNotes = isLoadingNotes,
                            onDismiss = { repoToShowReleaseNotesFullName = null }
                        )
                    } else {
                        // Repo not found (e.g. deleted?), close sheet
                        repoToShowReleaseNotesFullName = null
                    }
                }

                // Zero insets stop the Scaffold from adding system-bar padding to its content; the
                // list applies the top padding itself and uses a fixed bottom padding.
                val transparentWindowInsets = WindowInsets(0, 0, 0, 0)

                Scaffold(
                    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
                    topBar = {
                        ReusableTopAppBar(
                            title = stringResource(R.string.tab_app_updates_title),
                            showBackButton = true,
                            onBackClick = { finish() },
                            scrollBehavior = scrollBehavior,
                            actions = {
                                val isRefreshing = refreshingRepoIds.isNotEmpty()
                                IconButton(
                                    onClick = {
                                        HapticUtil.performVirtualKeyHaptic(view)
                                        viewModel.checkForUpdates(context)
                                    },
                                    modifier = Modifier.size(40.dp),
                                    enabled = !isRefreshing,
                                    colors = IconButtonDefaults.iconButtonColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceBright
                                    )
                                ) {
                                    // While any repo is refreshing, the button is disabled and
                                    // shows the animated progress in place of the refresh icon, so
                                    // a second update check cannot start until refreshingRepoIds
                                    // is empty again.
                                    if (isRefreshing) {
                                        CircularWavyProgressIndicator(
                                            progress = { animatedProgress },
                                            modifier = Modifier.size(24.dp)
                                        )
                                    } else {
                                        Icon(
                                            painter = painterResource(id = R.drawable.rounded_refresh_24),
                                            contentDescription = stringResource(R.string.action_refresh),
                                            modifier = Modifier.size(24.dp)
                                        )
                                    }
                                }
                            }
                        )
                    },
                    floatingActionButton = {
                        FloatingActionButton(
                            onClick = {
                                HapticUtil.performMediumHaptic(view)
                                showAddRepoSheet = true
                            },
                            modifier = Modifier.padding(end = 16.dp, bottom = 16.dp),
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
                        ) {
                            // The floating button opens the same sheet used for editing, here with
                            // no prepareEdit call first.
                            Icon(painterResource(R.drawable.rounded_add_link_24), stringResource(R.string.action_add))
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    contentWindowInsets = transparentWindowInsets
                ) { paddingValues ->

                    LaunchedEffect(Unit) {
                        // Runs once when the Scaffold content first enters composition, starting
                        // an update check for every tracked repo alongside the initial settings
                        // load.
                        viewModel.checkForUpdates(context)
                    }

                    // Sort repos: With Updates -> Up to Date -> Not Installed

                    // Filter out non-installed
                    // Filter update available

                    val listWithUpdates =
                        trackedRepos.filter { it.isUpdateAvailable && it.mappedPackageName != null }.sortedByDescending { it.fullName }
                    // The tracked list is split into three groups with no overlap: a null
                    // mappedPackageName always goes to not installed, and a mapped repo goes to
                    // updates or up to date by isUpdateAvailable. The first two groups are sorted
                    // by fullName in descending order, so "b/app" comes before "a/app". The
                    // not-installed group keeps the order of trackedRepos.
                    val listUpToDate =
                        trackedRepos.filter { !it.isUpdateAvailable && it.mappedPackageName != null }.sortedByDescending { it.fullName }
                    // Filter missing/not installed
                    val listNotInstalled =
                        trackedRepos.filter { it.mappedPackageName == null }

                    // Three states: a loading indicator only while loading with nothing to show,
                    // an empty message when nothing is tracked, and otherwise the list. When repos
                    // are already present during a refresh, the list stays visible and only the
                    // top-bar button shows progress.
                    if (isLoading && trackedRepos.isEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            LoadingIndicator()
                        }
                    } else if (trackedRepos.isEmpty()) {
                        // The empty state still offers import and export, so a tracked list can be
                        // restored from a file before any repo has been added.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                stringResource(R.string.msg_no_repos_tracked),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Spacer(modifier = Modifier.height(32.dp))

                            // Import / Export Section
                            Text(
                                stringResource(R.string.label_apps),
                                modifier = Modifier.padding(bottom = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleMedium
                            )

                            ImportExportButtons(
                                view = view,
                                exportLauncher = exportLauncher,
                                importLauncher = importLauncher
                            )
                        }
                    } else {
                        // The list state is shared between the LazyColumn and scrollMotionBlur, so
                        // the blur can respond to the list's scrolling when the setting is on.
                        val listState = rememberLazyListState()
                        val isMotionBlurEnabled by mainViewModel.isMotionBlurEnabled

                        // The top padding is the Scaffold's top padding plus 16dp, so the first
                        // header clears the app bar. The fixed 150dp bottom padding lets the last
                        // items scroll above the floating button.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .scrollMotionBlur(listState, isMotionBlurEnabled),
                            state = listState,
                            contentPadding = PaddingValues(
                                start = 16.dp,
                                top = paddingValues.calculateTopPadding() + 16.dp,
                                end = 16.dp,
                                bottom = 150.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {

                            // Each non-empty group adds two lazy items: a header with the group's
                            // count, for example "Pending (3)", and a single item holding all of
                            // that group's cards in one rounded container. The whole group is
                            // therefore composed together, not card by card.
                            if (listWithUpdates.isNotEmpty()) {
                                item {
                                    Text(
                                        stringResource(R.string.label_pending) + " (" + listWithUpdates.size + ")",
                                        modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                }
                                item {
                                    RoundedCardContainer {
                                        // Install status and progress go only to the card whose
                                        // fullName equals installingRepoId; every other card gets
                                        // a null status and 0f progress, so only one card at a
                                        // time shows install progress.
                                        listWithUpdates.forEach { repo ->
                                            TrackedRepoCard(
                                                repo = repo,
                                                isRefreshing = refreshingRepoIds.contains(repo.fullName),
                                                installStatus = if (viewModel.installingRepoId.value == repo.fullName) viewModel.installStatus.value else null,
                                                installProgress = if (viewModel.installingRepoId.value == repo.fullName) viewModel.updateProgress.value else 0f,
                                                onEdit = { viewModel.prepareEdit(context, repo); showAddRepoSheet = true },
                                                onUpdate = { viewModel.downloadAndInstall(context, repo) },
                                                onDelete = { viewModel.untrackRepo(context, repo.fullName) },
                                                onDetails = {
                                                    repoToShowReleaseNotesFullName = repo.fullName
                                                    viewModel.fetchReleaseNotesIfNeeded(context, repo)
                                                }
                                            )
                                        }
                                    }
                                }
                            }

                            // The up-to-date group passes the same card callbacks, except that its
                            // update action checks isUpdateAvailable before choosing between
                            // installing and showing release notes.
                            if (listUpToDate.isNotEmpty()) {
                                item {
                                    Text(
                                        stringResource(R.string.label_up_to_date) + " (" + listUpToDate.size + ")",
                                        modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                }
                                item {
                                    RoundedCardContainer {
                                        listUpToDate.forEach { repo ->
                                            TrackedRepoCard(
                                                repo = repo,
                                                isRefreshing = refreshingRepoIds.contains(repo.fullName),
                                                installStatus = if (viewModel.installingRepoId.value == repo.fullName) viewModel.installStatus.value else null,
                                                installProgress = if (viewModel.installingRepoId.value == repo.fullName) viewModel.updateProgress.value else 0f,
                                                onEdit = { viewModel.prepareEdit(context, repo); showAddRepoSheet = true },
                                                onUpdate = {
                                                    if (repo.isUpdateAvailable) {
                                                        viewModel.downloadAndInstall(context, repo)
                                                    } else {
                                                        // Without an available update, the update action
                                                        // behaves like details: it opens the release-notes
                                                        // sheet for this repo and asks the view model to
                                                        // fetch the notes if they are missing.
                                                        repoToShowReleaseNotesFullName = repo.fullName
                                                        viewModel.fetchReleaseNotesIfNeeded(context, repo)
                                                    }
                                                },
                                                onDelete = { viewModel.untrackRepo(context, repo.fullName) },
                                                onDetails = {
                                                    repoToShowReleaseNotesFullName = repo.fullName
                                                    viewModel.fetchReleaseNotesIfNeeded(context, repo)
                                                }
                                            )
                                        }
                                    }
                                }
                            }

                            // Not-installed repos have no mapped package, and their update action
                            // calls downloadAndInstall directly, like the pending group.
                            if (listNotInstalled.isNotEmpty()) {
                                item {
                                    Text(
                                        stringResource(R.string.label_not_installed) + " (" + listNotInstalled.size + ")",
                                        modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                }
                                item {
                                    RoundedCardContainer {
                                        listNotInstalled.forEach { repo ->
                                            TrackedRepoCard(
                                                repo = repo,
                                                isRefreshing = refreshingRepoIds.contains(repo.fullName),
                                                installStatus = if (viewModel.installingRepoId.value == repo.fullName) viewModel.installStatus.value else null,
                                                installProgress = if (viewModel.installingRepoId.value == repo.fullName) viewModel.updateProgress.value else 0f,
                                                onEdit = { viewModel.prepareEdit(context, repo); showAddRepoSheet = true },
                                                onUpdate = { viewModel.downloadAndInstall(context, repo) },
                                                onDelete = { viewModel.untrackRepo(context, repo.fullName) },
                                                onDetails = {
                                                    repoToShowReleaseNotesFullName = repo.fullName
                                                    viewModel.fetchReleaseNotesIfNeeded(context, repo)
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                            // A final item, always added after the groups, repeats the apps header
                            // and the import and export buttons, so the same file actions that the
                            // empty state offers stay reachable at the end of a non-empty list.
                            item {
                                Text(
                                    stringResource(R.string.label_apps), // Section Header
                                    modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                ImportExportButtons(
                                    view = view,
                                    exportLauncher = exportLauncher,
                                    importLauncher = importLauncher
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
