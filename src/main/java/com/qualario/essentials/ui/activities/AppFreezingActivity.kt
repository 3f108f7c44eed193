/*
 * Shows the app-freezing screen: the activity draws edge to edge and composes a themed Scaffold
 * whose content is FreezeGridUI, with a floating action button that opens a dropdown of bulk
 * freeze and unfreeze actions. One MainViewModel instance serves both the grid and the menu, and
 * it is primed by calling check and then refreshFreezePickedApps when composition starts. The
 * menu's open flag is a single saveable state. The FAB toggles it, and back press, dismiss or any
 * item click clears it. When the blur preference is on, progressive blur bands soften the status
 * bar and bottom areas over all content.
 */
package com.qualario.essentials.ui.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.`ComposableSingletons$MainActivityKt`
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem
import com.qualario.essentials.ui.modifiers.BlurDirection
import com.qualario.essentials.ui.modifiers.progressiveBlur
import com.qualario.essentials.ui.state.LocalMenuStateManager
import com.qualario.essentials.ui.state.MenuStateManager
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * All layout and inset handling happens in onCreate's composition, so the activity keeps no fields
 * of its own.
 */
class AppFreezingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is already set to lay out behind the system
        // bars when content is attached; insets are then applied by hand further down.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        // isNavigationBarContrastEnforced only exists from API 29, hence the guard. Turning it off
        // stops the system from drawing a contrast scrim behind the navigation bar, so the grid
        // and blur stay visible beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContent {
            // viewModel() is scoped to this activity, so the same instance survives recomposition
            // and configuration changes and is shared by the grid and every menu action.
            val viewModel: MainViewModel = viewModel()
            val context = LocalContext.current
            val view = LocalView.current

            // With a Unit key this runs once each time the composition is created, not on
            // recomposition. Both calls run one after the other in the same coroutine, so check
            // completes before the picked apps are refreshed.
            LaunchedEffect(Unit) {
                viewModel.check(context)
                viewModel.refreshFreezePickedApps(context)
            }

            // These are delegated State reads, so toggling either preference recomposes the theme
            // or recomputes the blur radius below.
            val pitchBlackPref by viewModel.isPitchBlackThemeEnabled
            val isBlurEnabled by viewModel.isBlurEnabled

            EssentialsTheme(
                pitchBlackTheme = pitchBlackPref
            ) {
                // remember keeps one MenuStateManager across recompositions, and the provider
                // below exposes that same instance to every composable nested inside it.
                val menuStateManager = remember { MenuStateManager() }

                CompositionLocalProvider(LocalMenuStateManager provides menuStateManager) {
                    // With zero content insets the Scaffold pads nothing, so each child applies
                    // the status and navigation bar insets it needs itself.
                    val zeroWindowInsets = WindowInsets(0, 0, 0, 0)
                    Scaffold(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        contentWindowInsets = zeroWindowInsets
                    ) { paddingValues ->
                        val density = androidx.compose.ui.platform.LocalDensity.current
                        // The top blur band is sized in pixels from the live status bar inset. For
                        // example, a 24dp bar at density 2.75 gives 66px.
                        val statusBarHeightPx = with(density) {
                            WindowInsets.statusBars.asPaddingValues().calculateTopPadding().toPx()
                        }
                        val isShizukuAvailable by viewModel.isShizukuAvailable
                        val hasShizukuPermission by viewModel.isShizukuPermissionGranted

                        // rememberSaveable keeps the menu open or closed across rotation and
                        // activity recreation, not just recomposition.
                        var fabMenuExpanded by rememberSaveable { mutableStateOf(false) }

                        // Enabled only while the menu is open, so the first back press closes the
                        // menu. Once it is closed, back falls through to the default handling.
                        BackHandler(enabled = fabMenuExpanded) {
                            fabMenuExpanded = false
                        }

                        // A radius of 0 when blur is off still runs both progressiveBlur calls but
                        // with no visible effect. The top band is 15% taller than the status bar
                        // (66px becomes 75.9px), and the bottom band is a fixed 80dp (220px at
                        // density 2.75).
                        val blurRadius = if (isBlurEnabled) 40f else 0f
                        val topBlurHeight = statusBarHeightPx * 1.15f
                        val bottomBlurHeight = with(density) { 80.dp.toPx() }

                        // Both blur passes are applied to the outer Box, so they cover the grid
                        // and the FAB alike: first a band fading from the top edge, then one
                        // fading from the bottom edge.
                        val blurModifier = Modifier
                            .fillMaxSize()
                            .progressiveBlur(
                                blurRadius = blurRadius,
                                height = topBlurHeight,
                                direction = BlurDirection.TOP
                            )
                            .progressiveBlur(
                                blurRadius = blurRadius,
                                height = bottomBlurHeight,
                                direction = BlurDirection.BOTTOM
                            )

                        Box(
                            modifier = blurModifier,
                            contentAlignment = androidx.compose.ui.Alignment.TopStart
                        ) {
                            // The insets are passed to the grid as innerPadding instead of padding
                            // the Box, so the grid can scroll under the bars while its first and
                            // last items stay reachable. The extra 130dp at the bottom keeps the
                            // last rows clear of the FAB area; a 48dp navigation bar gives 178dp
                            // of bottom padding.
                            val statusPadding =
                                WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                            val navPadding =
                                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                            val adjustedInnerPadding =
                                androidx.compose.foundation.layout.PaddingValues(
                                    top = statusPadding,
                                    bottom = navPadding + 130.dp
                                )

                            // Back navigation from the grid finishes this activity. Its settings
                            // callback opens FeatureSettingsActivity with the extra "feature" set
                            // to "Freeze", which is the same intent the menu's fifth item builds.
                            com.qualario.essentials.ui.composables.FreezeGridUI(
                                viewModel = viewModel,

                                modifier = Modifier.fillMaxSize(),
                                innerPadding = adjustedInnerPadding,
                                onNavigateBack = { finish() },
                                onNavigateToSettings = {
                                    val intent = Intent(
                                        context,
                                        FeatureSettingsActivity::class.java
                                    )
                                    intent.putExtra("feature", "Freeze")
                                    context.startActivity(intent)
                                }
                            )

                            // This is read again here for the FAB offset. It is the same
                            // navigation bar inset used for the grid's bottom padding.
                            val navBarPadding =
                                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                            // The inner Box anchors the FAB to the bottom-end corner, 16dp above
                            // the navigation bar and 16dp from the edge. Because the dropdown is
                            // declared inside this same Box, it is positioned relative to the FAB.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(end = 16.dp, bottom = navBarPadding + 16.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The haptic fires before the flag flips, so feedback comes on
                                // every tap, whether it opens or closes the menu.
                                FloatingActionButton(
                                    onClick = {
                                        HapticUtil.performVirtualKeyHaptic(view)
                                        fabMenuExpanded = !fabMenuExpanded
                                    },
                                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                                ) {
                                    // The icon follows the menu state: a close glyph while the
                                    // menu is expanded and a more-options glyph otherwise. It has
                                    // no content description.
                                    Icon(
                                        painter = painterResource(
                                            if (fabMenuExpanded) R.drawable.rounded_close_24 else R.drawable.rounded_more_vert_24
                                        ),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp)
                                    )
                                }

                                // The -8dp vertical offset lifts the menu 8dp relative to its
                                // anchor. Dismissing it, for example with an outside tap, clears
                                // the same flag that the FAB and BackHandler use.
                                SegmentedDropdownMenu(
                                    expanded = fabMenuExpanded,
                                    onDismissRequest = { fabMenuExpanded = false },
                                    offset = DpOffset(0.dp, (-8).dp)
                                ) {
                                    // Item colors matching the FAB
                                    val colors = MenuDefaults.itemColors(
                                        textColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                        leadingIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                        trailingIconColor = MaterialTheme.colorScheme.onPrimaryContainer
                                    )
                                    // Together with the item colors above, this makes every item
                                    // use the FAB's primaryContainer and onPrimaryContainer
                                    // palette. Each item clears fabMenuExpanded before it calls
                                    // the view model, so the menu closes even while the bulk
                                    // action runs.
                                    val containerColor = MaterialTheme.colorScheme.primaryContainer

                                    // 1. Freeze All Auto
                                    SegmentedDropdownMenuItem(
                                        text = `ComposableSingletons$MainActivityKt`.freezeText,
                                        onClick = {
                                            HapticUtil.performVirtualKeyHaptic(view)
                                            fabMenuExpanded = false
                                            viewModel.freezeAllAuto(context)
                                        },
                                        leadingIcon = `ComposableSingletons$MainActivityKt`.freezeIcon,
                                        containerColor = containerColor,
                                        colors = colors
                                    )

                                    // 2. Unfreeze All Auto
                                    SegmentedDropdownMenuItem(
                                        text = `ComposableSingletons$MainActivityKt`.unfreezeText,
                                        onClick = {
                                            HapticUtil.performVirtualKeyHaptic(view)
                                            fabMenuExpanded = false
                                            viewModel.unfreezeAllAuto(context)
                                        },
                                        leadingIcon = `ComposableSingletons$MainActivityKt`.unfreezeIcon,
                                        containerColor = containerColor,
                                        colors = colors
                                    )

                                    // 3. Freeze All Manual
                                    SegmentedDropdownMenuItem(
                                        text = `ComposableSingletons$MainActivityKt`.freezeAllText,
                                        onClick = {
                                            HapticUtil.performVirtualKeyHaptic(view)
                                            fabMenuExpanded = false
                                            viewModel.freezeAllManual(context)
                                        },
                                        leadingIcon = `ComposableSingletons$MainActivityKt`.freezeAllIcon,
                                        containerColor = containerColor,
                                        colors = colors
                                    )

                                    // 4. Unfreeze All Manual
                                    SegmentedDropdownMenuItem(
                                        text = `ComposableSingletons$MainActivityKt`.unfreezeAllText,
                                        onClick = {
                                            HapticUtil.performVirtualKeyHaptic(view)
                                            fabMenuExpanded = false
                                            viewModel.unfreezeAllManual(context)
                                        },
                                        leadingIcon = `ComposableSingletons$MainActivityKt`.unfreezeAllIcon,
                                        containerColor = containerColor,
                                        colors = colors
                                    )

                                    // 5. Settings
                                    SegmentedDropdownMenuItem(
                                        text = `ComposableSingletons$MainActivityKt`.settingsText,
                                        onClick = {
                                            HapticUtil.performVirtualKeyHaptic(view)
                                            fabMenuExpanded = false
                                            val intent = Intent(
                                                context,
                                                FeatureSettingsActivity::class.java
                                            )
                                            intent.putExtra("feature", "Freeze")
                                            context.startActivity(intent)
                                        },
                                        leadingIcon = `ComposableSingletons$MainActivityKt`.settingsIcon,
                                        containerColor = containerColor,
                                        colors = colors
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
