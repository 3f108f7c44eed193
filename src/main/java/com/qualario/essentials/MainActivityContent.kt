/*
 * MainActivity's screen: a top bar with the overflow menu, the update badge and, in translation
 * mode, the translation badge, a tab row over a pager of DIYTabs, and the tab pages. Its effects
 * run the start-up work (runStartupChecks, the GitHub user loads, markAppReady), honour the
 * "target_tab" extra, give haptics on swipes and page changes, and let a predictive back gesture
 * return the pager to its first page. It lives apart from MainActivity.kt so the Compose compiler's
 * own singletons for this file don't clash with the `ComposableSingletons$MainActivityKt` slots it
 * uses.
 */
package com.qualario.essentials

import android.content.Intent
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.domain.DIYTabs
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.composables.SetupFeatures
import com.qualario.essentials.ui.state.LocalMenuStateManager
import com.qualario.essentials.ui.state.MenuStateManager
import com.qualario.essentials.ui.theme.EssentialsTheme
import kotlinx.coroutines.launch

/**
 * Draws MainActivity's screen from the activity's three view models. One pagerState is shared by
 * the tab row, the pager, the back handler and the page-change and swipe-haptic effects, so a tab
 * tap, a swipe or a back gesture all move the same page index. The start-up effect runs its calls
 * one after another in a single coroutine and calls markAppReady only after the three before it
 * have returned. That is what releases MainActivity's splash, which stays up while isAppReady is
 * false. Slots names the object whose members supply the badge contents and the overflow items'
 * text and icon lambdas used below.
 */
private val Slots = `ComposableSingletons$MainActivityKt`

/**
 * The tabs whose pages are in the app; the other DIYTabs join as their screens do.
 */
private val mainTabs = listOf(DIYTabs.ESSENTIALS, DIYTabs.FREEZE, DIYTabs.DIY, DIYTabs.YOUR_ANDROID)

/**
 * Takes the activity itself rather than its view models so that it can reach all three view
 * models, pass it as a Context to the start-up helpers and start other activities from the menu.
 */
@Composable
internal fun MainActivityContent(activity: MainActivity) {
    // Read once per composition; it is the same instance each time because the activity's
    // ViewModelLazy caches it.
    val viewModel = activity.viewModel
    // The by delegate reads the state's value here, so a theme change recomposes everything inside
    // EssentialsTheme.
    val isPitchBlack by viewModel.isPitchBlackThemeEnabled
    EssentialsTheme(pitchBlackTheme = isPitchBlack) {
        val view = LocalView.current
        val scope = rememberCoroutineScope()
        // tabs is the fixed four-entry mainTabs, so the page-count lambda below yields 4 and page
        // 0 is ESSENTIALS.
        val tabs = mainTabs
        val initialPage = 0
        // The page count is given as a lambda, so the pager asks for tabs.size whenever it needs
        // it rather than storing a number.
        val pagerState = rememberPagerState(initialPage = initialPage) { tabs.size }
        // One remembered flag shared by observePageChanges, collectSwipeHaptics and the pager's
        // userScrollEnabled; it starts true, so swiping works until one of those helpers sets it
        // otherwise.
        val isSwipeTabsEnabled = remember { mutableStateOf(true) }
        // Remembered so that the value collectSwipeHaptics keeps survives recompositions; it
        // starts at 0.
        val lastSwipeHapticBucket = remember { mutableIntStateOf(0) }
        // Filled by collectBackEvents during a predictive back gesture and read by the pager's
        // graphicsLayer. At 0 the page is drawn at full size.
        val backProgress = remember { Animatable(0f) }
        // The user state comes from the GitHub auth view model, and loadGitHubUser below receives
        // it along with the token.
        val gitHubUser = activity.gitHubAuthViewModel.gitHubUser

        // The Unit key makes this run once each time the content enters composition, not on
        // recompositions.
        LaunchedEffect(Unit) {
            runStartupChecks(activity, activity)
            loadCachedGitHubUser(activity, activity)
            // The token is taken from MainViewModel while the user state belongs to the GitHub
            // auth view model.
            loadGitHubUser(activity, activity, viewModel.gitHubToken, gitHubUser)
            // Placed last in the coroutine, so the splash condition in MainActivity stays true
            // until the three calls above have returned.
            markAppReady(activity)
        }
        // tabs is the same list object on every pass, so this effect starts once. Its two steps
        // run in order: first the page is brought back into range, then any "target_tab" is
        // applied.
        LaunchedEffect(tabs) {
            scrollToFirstPageIfPastTabs(pagerState, tabs)
            scrollToTargetTab(activity, tabs, pagerState)
        }
        // Both effects are keyed on the remembered pagerState, so they keep running for as long as
        // this content stays composed.
        LaunchedEffect(pagerState) { observePageChanges(pagerState, view, isSwipeTabsEnabled) }
        // Swipe haptics get the same view and swipe flag as the page observer, plus the remembered
        // bucket.
        LaunchedEffect(pagerState) {
            collectSwipeHaptics(pagerState, view, isSwipeTabsEnabled, lastSwipeHapticBucket)
        }
        // Enabled only away from page 0, so on the first page a back press goes to the activity's
        // default handling instead.
        PredictiveBackHandler(enabled = pagerState.currentPage != initialPage) { progress ->
            collectBackEvents(progress, scope, backProgress, pagerState, initialPage)
        }

        // The pinned top bar stays in place; the Scaffold's nestedScroll connects it to scrolling
        // in the pages.
        val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
        // Each menu item clears this flag before acting, so the menu closes even when the action
        // opens another activity.
        var menuExpanded by remember { mutableStateOf(false) }
        Scaffold(
            modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
            topBar = {
                ReusableTopAppBar(
                    title = stringResource(R.string.app_name),
                    showBackButton = false,
                    onBackClick = {},
                    scrollBehavior = scrollBehavior,
                    actions = {
                        if (TranslationManager.isTranslationModeEnabled().value) {
                            // The badge content runs inside a 24.dp Row, and this passes that
                            // RowScope to it.
                            Row(Modifier.size(24.dp)) { Slots.translationModeBadge(this) }
                        }
                        if (viewModel.isUpdateAvailable.value) {
                            // Shown only while the update state is true and laid out like the
                            // translation badge.
                            Row(Modifier.size(24.dp)) { Slots.updateBadgeAnimation(this) }
                        }
                        IconButton(onClick = { menuExpanded = true }) {
                            // The overflow icon is described to accessibility services with the
                            // settings label.
                            Icon(
                                painter = painterResource(R.drawable.rounded_more_vert_24),
                                contentDescription = stringResource(R.string.label_settings)
                            )
                        }
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            // The four freeze items close the menu first and then call the view
                            // model with the activity; they differ only in the function called.
                            DropdownMenuItem(text = Slots.freezeText, leadingIcon = Slots.freezeIcon, onClick = { menuExpanded = false; viewModel.freezeAllAuto(activity) })
                            DropdownMenuItem(text = Slots.unfreezeText, leadingIcon = Slots.unfreezeIcon, onClick = { menuExpanded = false; viewModel.unfreezeAllAuto(activity) })
                            DropdownMenuItem(text = Slots.freezeAllText, leadingIcon = Slots.freezeAllIcon, onClick = { menuExpanded = false; viewModel.freezeAllManual(activity) })
                            DropdownMenuItem(text = Slots.unfreezeAllText, leadingIcon = Slots.unfreezeAllIcon, onClick = { menuExpanded = false; viewModel.unfreezeAllManual(activity) })
                            // The only item without a leading icon; its text lambda is built
                            // inline instead of coming from Slots.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.tab_app_updates_title)) },
                                onClick = {
                                    menuExpanded = false
                                    activity.startActivity(Intent(activity, AppUpdatesActivity::class.java))
                                }
                            )
                            // Opens SettingsActivity, which has its own MainViewModel instance.
                            DropdownMenuItem(
                                text = Slots.settingsText,
                                leadingIcon = Slots.settingsIcon,
                                onClick = {
                                    menuExpanded = false
                                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                                }
                            )
                        }
                    }
                )
            }
        ) { innerPadding ->
            Column(Modifier.padding(innerPadding).fillMaxSize()) {
                // The selected index follows currentPage, so a swipe moves the indicator as well
                // as a tap does.
                PrimaryTabRow(selectedTabIndex = pagerState.currentPage) {
                    // A tab tap runs animatePagerToTab in the remembered scope, so the animation
                    // is tied to this composition.
                    tabs.forEachIndexed { index, tab ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = { scope.launch { animatePagerToTab(pagerState, index) } },
                            text = { Text(stringResource(tab.titleRes)) }
                        )
                    }
                }
                // With userScrollEnabled false, swiping is blocked but tab taps still move the
                // pager.
                HorizontalPager(
                    state = pagerState,
                    userScrollEnabled = isSwipeTabsEnabled.value,
                    modifier = Modifier.weight(1f).graphicsLayer {
                        // The page shrinks a little while a back gesture is in progress.
                        val scale = 1f - backProgress.value * 0.05f
                        // Scale is 1 − progress × 0.05: progress 0.5 gives 0.975 and a full
                        // gesture gives 0.95. The same factor goes to both axes so the page keeps
                        // its shape.
                        scaleX = scale
                        scaleY = scale
                    }
                ) { page ->
                    when (tabs[page]) {
                        // Each page picks its screen from its tab, so page i shows tabs[i].
                        DIYTabs.ESSENTIALS -> SetupFeatures(viewModel = viewModel)
                        // This branch refreshes the picked apps and then draws the grid with its
                        // own menu state.
                        DIYTabs.FREEZE -> {
                            // A LaunchedEffect inside a page runs each time that page is composed
                            // anew, for example after it was dropped off screen and comes back,
                            // and refreshes the picked apps each time.
                            LaunchedEffect(Unit) { viewModel.refreshFreezePickedApps(activity) }
                            // The grid's items open their menus through the screen's MenuStateManager.
                            CompositionLocalProvider(LocalMenuStateManager provides remember { MenuStateManager() }) {
                                // The settings action sends the "Freeze" id, which
                                // FeatureSettingsActivity routes to FreezeSettingsUI.
                                com.qualario.essentials.ui.composables.FreezeGridUI(viewModel = viewModel, modifier = Modifier.fillMaxSize(),
                                    onNavigateToSettings = { activity.startActivity(Intent(activity, FeatureSettingsActivity::class.java).putExtra("feature", "Freeze")) })
                            }
                        }
                        // DIYScreen and YourAndroidScreen get no view model from here.
                        DIYTabs.DIY -> com.qualario.essentials.ui.composables.DIYScreen()
                        // The same YourAndroidScreen that FeatureSettingsActivity shows for the
                        // "Your Android" id.
                        DIYTabs.YOUR_ANDROID -> com.qualario.essentials.ui.activities.YourAndroidScreen()
                        else -> {}
                    }
                }
            }
        }
    }
}
