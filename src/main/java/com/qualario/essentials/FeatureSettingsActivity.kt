/*
 * Opens the settings screen of the feature named by the "feature" extra (a Feature id), under a
 * top bar with back. Features whose own settings screen is in the app are routed to it; every
 * other feature gets the page that its Feature gives: title, description and its switch (the Status
 * bar icons page adds a Restart SystemUI button, enabled with Shizuku or root). Both end
 * with a card for each permission the feature needs, with its state and the action that grants it.
 * Above those, the feature's help image or video when the help index has one; shaking the phone
 * opens the feature's help sheet.
 */
package com.qualario.essentials

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.services.widgets.StackHost
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.features.display.IslandProvidersSection
import com.qualario.essentials.ui.features.battery.BatteriesSettingsUI
import com.qualario.essentials.ui.features.battery.StandbyAppsSettingsUI
import com.qualario.essentials.ui.core.cards.PermissionCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.media.FeatureHelpMediaViewer
import com.qualario.essentials.ui.core.sheets.ShakeForHelp
import com.qualario.essentials.ui.activities.YourAndroidScreen
import com.qualario.essentials.ui.composables.wallpaper.WallpaperScreen
import com.qualario.essentials.ui.features.consciousgate.CONSCIOUS_GATE_FEATURE_ID
import com.qualario.essentials.ui.features.display.IslandSettingsUI
import com.qualario.essentials.ui.features.consciousgate.ConsciousGateSettingsUI
import com.qualario.essentials.ui.features.input.KeyboardSettingsUI
import com.qualario.essentials.ui.features.security.ScreenshotsSettingsUI
import com.qualario.essentials.ui.features.system.BACK_GESTURE_FEATURE_ID
import com.qualario.essentials.ui.features.system.BackGestureSettingsUI
import com.qualario.essentials.ui.features.system.CaffeinateSettingsUI
import com.qualario.essentials.ui.features.system.CalendarSelectionList
import com.qualario.essentials.ui.features.system.FreezeSettingsUI
import com.qualario.essentials.ui.components.EssentialsWatchfacePromoContent
import com.qualario.essentials.ui.features.system.HilightSettingsUI
import com.qualario.essentials.ui.features.system.LocationReachedSettingsUI
import com.qualario.essentials.ui.features.system.LockScreenShortcutsSettingsUI
import com.qualario.essentials.ui.features.system.NotificationChannelList
import com.qualario.essentials.ui.features.system.NotificationLightingSettingsUI
import com.qualario.essentials.ui.features.system.ShutUpSettingsUI
import com.qualario.essentials.ui.features.watch.WatchControlsSettingsUI
import com.qualario.essentials.ui.features.watch.WatchEsimInstallerSettingsUI
import com.qualario.essentials.ui.features.watch.WatchSettingsUI
import com.qualario.essentials.ui.features.widgets.WidgetStackSettingsUI
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.restartSystemUI

/**
 * Turns the "feature" extra into a Feature through FeatureRegistry.find, closes at once if that
 * yields nothing, and otherwise sets a Compose page built around one MainViewModel scoped to this
 * activity. The body is chosen by a when on the feature's id: either the feature's own settings
 * composable, or FeaturePage, sometimes followed by extra controls. Every branch is then followed
 * by the same three calls, FeatureHelpMediaViewer, ShakeForHelp and FeaturePermissions, so help
 * and permission cards appear whatever the branch. The view model's observable values are read
 * during composition, so changes to them redraw the affected parts of the page.
 */
class FeatureSettingsActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes this MainViewModel to this activity, so it is a separate
     * instance from the one MainActivity holds and survives configuration changes for this screen
     * only.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?.let skips the registry lookup when the extra is absent, so both a missing extra
        // and an id that find does not resolve end up as null. For example, the Freeze grid's
        // settings action sends "Freeze".
        val feature = intent.getStringExtra("feature")?.let(FeatureRegistry::find)
        // Finishing and returning before setContent means no composable ever runs without a
        // feature, and from here on Kotlin smart-casts feature to non-null.
        if (feature == null) {
            finish()
            return
        }
        // Runs once per creation, before the content is set, so it has been called before the
        // first composition reads the view model; there is no onResume call here.
        viewModel.check(this)
        setContent {
            // The pitch-black flag's value is read inside the content lambda, so flipping it
            // elsewhere recomposes the theme.
            EssentialsTheme(pitchBlackTheme = viewModel.isPitchBlackThemeEnabled.value) {
                // The pinned behaviour keeps the top bar in place; its nestedScrollConnection on
                // the Scaffold lets the bar follow the column's scroll.
                val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
                // The Scaffold's innerPadding is applied before fillMaxSize and verticalScroll, so
                // the scroll area sits below the top bar, and the later 16.dp padding is inside
                // the scrolling content.
                Scaffold(
                    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
                    topBar = {
                        ReusableTopAppBar(
                            title = stringResource(feature.titleRes),
                            showBackButton = true,
                            onBackClick = { finish() },
                            scrollBehavior = scrollBehavior
                        )
                    }
                ) { innerPadding ->
                    Column(
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Branches are tried top to bottom and the first match wins. An id that
                        // matches no branch falls to else and gets the generic FeaturePage, so a
                        // new feature needs no entry here unless it has its own screen.
                        when (feature.id) {
                            "Freeze" -> FreezeSettingsUI(viewModel)
                            "Batteries" -> BatteriesSettingsUI(viewModel)
                            "Standby apps" -> StandbyAppsSettingsUI(viewModel)
                            "Statusbar icons" -> {
                                // The generic card comes first, then the restart button beneath
                                // it.
                                FeaturePage(feature, viewModel)
                                // Enabled when either Shizuku permission is granted or root is
                                // available; both values are read here, so the button updates when
                                // either changes.
                                Button(
                                    onClick = { viewModel.restartSystemUI() },
                                    enabled = viewModel.isShizukuPermissionGranted.value || viewModel.isRootAvailable.value
                                ) { Text(stringResource(R.string.restart_systemui)) }
                            }
                            "Screenshots" -> ScreenshotsSettingsUI(viewModel)
                            "Your Android" -> YourAndroidScreen()
                            "Widget stack" -> WidgetStackSettingsUI(StackHost.unsupported.toSet())
                            // device features
                            "Caffeinate" -> CaffeinateSettingsUI(viewModel)
                            "Notification lighting" -> NotificationLightingSettingsUI(viewModel)
                            "Lock screen shortcuts" -> LockScreenShortcutsSettingsUI(viewModel)
                            "Location reached" -> LocationReachedSettingsUI(viewModel)
                            "Hilight" -> HilightSettingsUI(viewModel)
                            "Notification snoozing" -> {
                                // The generic card sits above a per-channel switch list for
                                // snoozing.
                                FeaturePage(feature, viewModel)
                                // Each channel becomes an (id, name, isEnabled) Triple for the
                                // list, and the setter reference sends a flipped switch back to
                                // the view model, whose snoozeChannels state then redraws the
                                // list.
                                NotificationChannelList(
                                    viewModel, viewModel.snoozeChannels.value.map { Triple(it.id, it.name, it.isEnabled) },
                                    viewModel::setSnoozeChannelEnabled
                                )
                            }
                            "Maps power saving mode" -> {
                                // Same shape as snoozing, but reads mapsChannels and writes
                                // through setMapsChannelEnabled.
                                FeaturePage(feature, viewModel)
                                NotificationChannelList(
                                    viewModel, viewModel.mapsChannels.value.map { Triple(it.id, it.name, it.isEnabled) },
                                    viewModel::setMapsChannelEnabled
                                )
                            }
                            "Calendar Sync" -> {
                                // availableCalendars is passed as it stands while the selected ids
                                // are read with .value, so a change in the selection recomposes
                                // the list.
                                FeaturePage(feature, viewModel)
                                CalendarSelectionList(
                                    viewModel, viewModel.availableCalendars, viewModel.selectedCalendarIds.value,
                                    viewModel::setCalendarSelected
                                )
                            }
                            "Status glance" -> {
                                // Uses its own calendar list, selection and setter, so choices
                                // here stay apart from Calendar Sync's.
                                FeaturePage(feature, viewModel)
                                CalendarSelectionList(
                                    viewModel, viewModel.statusGlanceAvailableCalendars,
                                    viewModel.statusGlanceSelectedCalendarIds.value,
                                    viewModel::setStatusGlanceCalendarSelected
                                )
                            }
                            // accessibility service features
                            CONSCIOUS_GATE_FEATURE_ID -> ConsciousGateSettingsUI(viewModel)
                            "Shut-Up!" -> ShutUpSettingsUI(viewModel)
                            // This id comes from a constant in its own file; if it ever equalled a
                            // literal above, the earlier branch would take it.
                            BACK_GESTURE_FEATURE_ID -> BackGestureSettingsUI(viewModel)
                            "System Keyboard" -> KeyboardSettingsUI(viewModel)
                            "LiveWallpaper" -> WallpaperScreen(viewModel)
                            // watch
                            "Watch" -> WatchSettingsUI(viewModel)
                            "Watch Controls" -> WatchControlsSettingsUI()
                            "Watchface" -> EssentialsWatchfacePromoContent()
                            "Watch eSIM Installer" -> WatchEsimInstallerSettingsUI()
                            // island
                            "Island" -> {
                                // Island stacks three parts: the generic card, the island settings
                                // and the providers section.
                                FeaturePage(feature, viewModel)
                                IslandSettingsUI(viewModel)
                                IslandProvidersSection()
                            }
                            else -> FeaturePage(feature, viewModel)
                        }
                        // feature help: its image or video, and its help sheet on a shake
                        FeatureHelpMediaViewer(feature, viewModel)
                        // Composed for every feature, so the shake-to-help sheet is available on
                        // every settings page.
                        ShakeForHelp(feature, viewModel)
                        // Last in the column, so the permission cards always come after the
                        // feature's own controls and help media.
                        FeaturePermissions(feature, viewModel)
                    }
                }
            }
        }
    }
}

/** The page a feature with no settings screen of its own gets. */
@Composable
private fun FeaturePage(feature: Feature, viewModel: MainViewModel) {
    // The Context is taken at composition time because both onToggle and isToggleEnabled take one.
    val context = LocalContext.current
    // The card's state and enabled flag come from the Feature's functions evaluated with the view
    // model; a toggle passes the new boolean to onToggle, and onClick is empty, so tapping the
    // card body does nothing.
    FeatureCard(
        title = stringResource(feature.titleRes),
        isEnabled = feature.isEnabled(viewModel),
        onToggle = { feature.onToggle(viewModel, context, it) },
        iconRes = feature.iconRes,
        description = stringResource(feature.descriptionRes),
        showToggle = feature.showToggle,
        enabled = feature.isToggleEnabled(viewModel, context),
        onClick = {}
    )
}

/** The cards of the permissions [feature] needs, under a heading; nothing when it needs none. */
@Composable
private fun FeaturePermissions(feature: Feature, viewModel: MainViewModel) {
    // The Context is needed to build the permission items.
    val context = LocalContext.current
    // The items are rebuilt from the feature's permission keys on every recomposition, so a state
    // that changes in the view model shows up on the next pass.
    val permissions = PermissionUIHelper.getPermissionItemsFromKeys(feature.permissionKeys, context, viewModel)
    // With an empty result neither the heading nor the container is drawn.
    if (permissions.isNotEmpty()) {
        Text(
            stringResource(R.string.requires_following_permissions),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        // All cards share one rounded container and keep the order the helper returned.
        RoundedCardContainer {
            // The cards are drawn from the permission items alone, without the dependent-features
            // list SettingsActivity gives its cards.
            permissions.forEach { perm ->
                PermissionCard(perm)
            }
        }
    }
}
