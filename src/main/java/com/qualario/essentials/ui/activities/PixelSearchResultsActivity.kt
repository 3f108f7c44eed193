/*
 * The search-results screen. It opens with the extra "query" (from PixelSearchActivity or the
 * search bar widget) in its search field and searches again as the user types (performSearch):
 * apps, contacts, media, files, this app's features and settings, system settings pages, this
 * app's Quick Settings tiles and other apps' shortcuts, each list under its title; the sources
 * come from the switches of the search bar settings (KEY_* below, all on unless stored off). A tap
 * opens what the result names; a frozen app is unfrozen first (unfreezeAndSearch), then opened.
 * The list springs back after an overscroll, dragging it moves the keyboard along, and dragging the
 * search field down far enough closes the screen.
 */
package com.qualario.essentials.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Insets
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.WindowInsets
import android.view.WindowInsetsAnimationController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.FeatureSettingsActivity
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.PixelSearchResultItem
import com.qualario.essentials.domain.registry.QSTileInfo
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.viewmodels.MainViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The query from the launching intent seeds the field, and every result list lives in state that
 * SearchScreen holds with remember, so it lasts across recompositions but is rebuilt from the
 * intent's query when the activity is recreated.
 */
class PixelSearchResultsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra gives an empty query, which performSearch treats as blank, so the screen
        // opens with every list empty and no search running.
        val initialQuery = intent.getStringExtra("query").orEmpty()
        setContent {
            // The view model supplies the pitch-black theme flag here and is passed on to
            // SearchScreen, where each feature result's onClick receives it.
            val viewModel: MainViewModel = viewModel()
            EssentialsTheme(pitchBlackTheme = viewModel.isPitchBlackThemeEnabled.value) {
                SearchScreen(initialQuery, viewModel)
            }
        }
    }

    @Composable
    private fun SearchScreen(initialQuery: String, viewModel: MainViewModel) {
        val context = LocalContext.current
        val view = LocalView.current
        val scope = rememberCoroutineScope()
        val repository = remember { SettingsRepository(context) }
        val queryState = remember { mutableStateOf(initialQuery) }
        val appResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.AppItem>()) }
        val contactResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.ContactItem>()) }
        val mediaResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.FileItem>()) }
        val fileResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.FileItem>()) }
        val systemSettingResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.SystemSettingItem>()) }
        val settingResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.SettingItem>()) }
        val matchingQsTiles = remember { mutableStateOf(emptyList<QSTileInfo>()) }
        val shortcutResults = remember { mutableStateOf(emptyList<PixelSearchResultItem.ShortcutItem>()) }
        val isSearching = remember { mutableStateOf(false) }
        // Maps each of the six keys to its stored Boolean, defaulting to true; it is read once per
        // composition, so a switch changed elsewhere applies only when the screen is composed
        // again.
        val enabled = remember { SOURCE_KEYS.associateWith { repository.getBoolean(it, true) } }
        val focusRequester = remember { FocusRequester() }
        // The list's downward translation in pixels; it is above zero only while the list has been
        // pulled down past its top.
        val overscrollOffset = remember { Animatable(0f) }
        // Pixels the whole screen is shifted down by dragging the search field; the drag handler
        // keeps it at zero or above.
        val dragOffsetY = remember { mutableFloatStateOf(0f) }
        // Null means no keyboard control is held, so the scroll handlers request it instead of
        // moving the keyboard.
        val insetsAnimController = remember { mutableStateOf<WindowInsetsAnimationController?>(null) }

        // A new query cancels the search still running for the previous one.
        LaunchedEffect(queryState.value) {
            // Passing this effect's scope makes the returned job a child of the effect, so it is
            // cancelled when the key changes; the flags follow performSearch's parameter order,
            // with context and repository placed between them.
            performSearch(
                this, appResults, contactResults, mediaResults, fileResults, systemSettingResults, settingResults,
                matchingQsTiles, shortcutResults, isSearching, enabled.getValue(KEY_SEARCH_APPS), context, repository,
                enabled.getValue(KEY_SEARCH_CONTACTS), enabled.getValue(KEY_SEARCH_MEDIA), enabled.getValue(KEY_SEARCH_FILES),
                enabled.getValue(KEY_SEARCH_SETTINGS), enabled.getValue(KEY_SEARCH_SHORTCUTS), queryState.value
            )
        }
        DisposableEffect(Unit) {
            // Focus is requested once, on first composition, so the field is ready for typing as
            // soon as the screen opens.
            focusRequester.requestFocus()
            SearchDisposable()
        }

        // A frozen app first runs unfreezeAndSearch on the IO dispatcher with the same states and
        // flags as the query search, and launchApp runs only after it returns; any other app is
        // launched at once.
        val openApp: (PixelSearchResultItem.AppItem) -> Unit = { app ->
            if (app.isFrozen) {
                scope.launch(Dispatchers.IO) {
                    unfreezeAndSearch(
                        context, app, viewModel, queryState, scope, appResults, contactResults, mediaResults, fileResults,
                        systemSettingResults, settingResults, matchingQsTiles, shortcutResults, isSearching,
                        enabled.getValue(KEY_SEARCH_APPS), repository, enabled.getValue(KEY_SEARCH_CONTACTS),
                        enabled.getValue(KEY_SEARCH_MEDIA), enabled.getValue(KEY_SEARCH_FILES),
                        enabled.getValue(KEY_SEARCH_SETTINGS), enabled.getValue(KEY_SEARCH_SHORTCUTS)
                    )
                    // launchApp starts an activity, so the call switches back to the main
                    // dispatcher; scope belongs to the composition, so leaving the screen before
                    // then cancels the launch.
                    withContext(Dispatchers.Main) { launchApp(app.packageName) }
                }
            } else {
                launchApp(app.packageName)
            }
        }

        /** Moves the keyboard by [dy] between hidden and shown while the user drags the list. */
        fun moveIme(controller: WindowInsetsAnimationController, dy: Float) {
            // The insets controller API exists only from API 30 (R); on older versions the
            // keyboard does not follow the drag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            // Example: with hidden bottom 0, shown bottom 800 and current 500, a drag of dy = -120
            // gives 380, while dy = -600 would give -100 and is clamped to 0.
            val bottom = (controller.currentInsets.bottom + dy.roundToInt())
                .coerceIn(controller.hiddenStateInsets.bottom, controller.shownStateInsets.bottom)
            // Only the bottom inset changes; an alpha of 1 keeps the keyboard fully opaque while
            // it moves.
            controller.setInsetsAndAlpha(Insets.of(0, 0, 0, bottom), 1f, 0f)
        }

        fun requestImeControl(listener: android.view.WindowInsetsAnimationControlListener, show: Boolean) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            // Comparing the keyboard's visibility with the wanted state skips a request that would
            // change nothing, such as asking to hide an already hidden keyboard.
            val imeVisible = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (imeVisible == show) return
            // A duration of -1 asks for control without a fixed length, so the drag decides the
            // position; the listener is handed the controller if control is granted.
            view.windowInsetsController?.controlWindowInsetsAnimation(WindowInsets.Type.ime(), -1, null, null, listener)
        }

        // Built once with no keys; it captures the state objects rather than their values, so each
        // callback reads the current offset and controller.
        val connection = remember {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    val offset = overscrollOffset.value
                    // While the list is still translated down and the finger moves up, the offset
                    // is shrunk before the list scrolls; with offset 60 and available -100,
                    // toConsume is max(-100, -60) = -60, and the remaining -40 reaches the list.
                    if (offset > 0f && available.y < 0f) {
                        val toConsume = maxOf(available.y, -offset)
                        // onPreScroll cannot suspend, so the offset change runs in a coroutine
                        // while the consumed amount is returned at once.
                        scope.launch { snapOverscrollPreScroll(overscrollOffset, toConsume) }
                        return Offset(0f, toConsume)
                    }
                    // Dragging the results up takes the keyboard down with the finger.
                    if (available.y < 0f && source == NestedScrollSource.UserInput) {
                        // With no controller yet, this step only asks for one with show = false;
                        // the keyboard moves on later steps once a controller is held.
                        insetsAnimController.value?.let { moveIme(it, available.y) }
                            ?: requestImeControl(PreScrollInsetsListener(insetsAnimController), show = false)
                    }
                    // Returning zero leaves the whole delta to the list, so moving the keyboard
                    // never stops the list from scrolling.
                    return Offset.Zero
                }

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    // A positive leftover after the list has scrolled means the list is already at
                    // its top; the UserInput check keeps fling steps out.
                    if (available.y > 0f && source == NestedScrollSource.UserInput) {
                        // Pulled down past the top: the list follows at half the distance and the keyboard comes back.
                        scope.launch { snapOverscrollPostScroll(overscrollOffset, overscrollOffset.value + available.y / 2f) }
                        // The same pattern as the upward case, but asking for control with show =
                        // true so the pull brings the keyboard back.
                        insetsAnimController.value?.let { moveIme(it, available.y) }
                            ?: requestImeControl(PostScrollInsetsListener(insetsAnimController), show = true)
                        // Consuming all of the leftover keeps it from reaching any parent or
                        // overscroll effect.
                        return available
                    }
                    return Offset.Zero
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    insetsAnimController.value?.let { controller ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // The keyboard settles on whichever side it is nearer: with shown
                            // bottom 800, current 450 gives 900 > 800 and ends shown, while
                            // current 350 gives 700 and ends hidden.
                            controller.finish(controller.currentInsets.bottom * 2 > controller.shownStateInsets.bottom)
                        }
                    }
                    // Returning zero leaves the whole fling velocity to the list.
                    return Velocity.Zero
                }
            }
        }

        // The lambda form of offset reads the drag value during placement, so dragging moves the
        // screen without recomposing it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(0, dragOffsetY.floatValue.roundToInt()) }
                .background(MaterialTheme.colorScheme.surface)
        ) {
            // imePadding shrinks the column by the keyboard's inset, so the lower results stay
            // above the keyboard as moveIme changes it.
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
                // Each change writes queryState, the LaunchedEffect key, so every keystroke
                // restarts the search; dragging the field adds each delta to dragOffsetY, floored
                // at 0, and on release past CLOSE_DRAG_PX the activity finishes, otherwise
                // settleDragOffset receives the state.
                TextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    placeholder = { Text(stringResource(R.string.pixel_searchbar_placeholder)) },
                    leadingIcon = { Icon(painterResource(R.drawable.rounded_search_24), contentDescription = null) },
                    trailingIcon = {
                        if (queryState.value.isNotEmpty()) {
                            // An empty query is blank to performSearch, which empties every list.
                            IconButton(onClick = { queryState.value = "" }) {
                                Icon(painterResource(R.drawable.rounded_close_24), contentDescription = stringResource(R.string.pixel_search_clear))
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(28.dp),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                        unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .focusRequester(focusRequester)
                        .draggable(
                            state = rememberDraggableState { delta ->
                                dragOffsetY.floatValue = (dragOffsetY.floatValue + delta).coerceAtLeast(0f)
                            },
                            orientation = Orientation.Vertical,
                            onDragStopped = {
                                if (dragOffsetY.floatValue > CLOSE_DRAG_PX) finish() else settleDragOffset(dragOffsetY)
                            }
                        )
                )
                // graphicsLayer moves only what is drawn, not the layout, by the overscroll
                // offset; the pointer input awaits the release, and the nested-scroll connection
                // sees every scroll step of the list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationY = overscrollOffset.value }
                        .pointerInput(Unit) { awaitPointerEventScope { awaitOverscrollRelease(overscrollOffset, scope) } }
                        .nestedScroll(connection)
                ) {
                    // The order of these calls sets the on-screen order of the sections, which
                    // differs from the order in which performSearch publishes them.
                    section(R.string.pixel_search_results_apps_title, appResults) { app ->
                        ResultRow(
                            title = app.title,
                            subtitle = if (app.isFrozen) stringResource(R.string.pixel_search_frozen) else null,
                            icon = { AppIcon(app.packageName) },
                            onClick = { openApp(app) }
                        )
                    }
                    section(R.string.pixel_search_results_contacts_title, contactResults) { contact ->
                        ResultRow(contact.title, null, { ResIcon(R.drawable.rounded_person_24) }) {
                            // contact.uri is the lookup URI built during the contact search, which
                            // ACTION_VIEW hands to the contacts app.
                            open(Intent(Intent.ACTION_VIEW, contact.uri))
                        }
                    }
                    section(R.string.pixel_search_results_media_title, mediaResults) { FileRow(it) }
                    section(R.string.pixel_search_results_files_title, fileResults) { FileRow(it) }
                    section(R.string.pixel_search_results_settings_title, settingResults) { setting ->
                        ResultRow(setting.title, null, { ResIcon(setting.result.feature.iconRes.takeIf { it != 0 } ?: R.drawable.rounded_settings_24) }) {
                            setting.result.feature.onClick(context, viewModel)
                        }
                    }
                    section(R.string.pixel_search_results_system_settings_title, systemSettingResults) { page ->
                        ResultRow(page.title, null, { ResIcon(R.drawable.rounded_settings_24) }) { open(Intent(page.action)) }
                    }
                    section(R.string.pixel_search_results_tiles_title, matchingQsTiles) { tile ->
                        ResultRow(stringResource(tile.titleRes), null, { ResIcon(tile.iconRes.takeIf { it != 0 } ?: R.drawable.rounded_apps_24) }) {
                            // Every tile result opens the same Quick Settings tiles page through
                            // FeatureSettingsActivity rather than the tile itself.
                            open(Intent(context, FeatureSettingsActivity::class.java).putExtra("feature", QS_TILES_FEATURE))
                        }
                    }
                    section(R.string.pixel_search_results_shortcuts_title, shortcutResults) { shortcut ->
                        ResultRow(shortcut.title, null, { AppIcon(shortcut.packageName) }) {
                            // Any exception from startShortcut is swallowed, and a null
                            // LauncherApps skips the call, so a failed start leaves the screen as
                            // it is.
                            runCatching {
                                getSystemService(LauncherApps::class.java)
                                    ?.startShortcut(shortcut.packageName, shortcut.id, null, null, Process.myUserHandle())
                            }
                        }
                    }
                    val lists = listOf(appResults, contactResults, mediaResults, fileResults, settingResults, systemSettingResults, matchingQsTiles, shortcutResults)
                    // The message needs a non-blank query, no search in progress and all eight
                    // lists empty; for example, after a search for "zz" finds nothing it appears,
                    // but while a new search runs it stays hidden.
                    if (queryState.value.isNotBlank() && !isSearching.value && lists.all { it.value.isEmpty() }) {
                        item {
                            Text(
                                text = stringResource(R.string.pixel_search_no_results),
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    /** A titled list of [state]'s items; nothing when the list is empty. */
    private fun <T> LazyListScope.section(titleRes: Int, state: MutableState<List<T>>, row: @Composable (T) -> Unit) {
        // An empty list emits nothing, not even its title, so sources that are switched off or
        // have no match take up no space.
        if (state.value.isEmpty()) return
        item {
            Text(
                text = stringResource(titleRes),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 4.dp)
            )
        }
        // No item keys are given, so rows are identified by their position in the list.
        items(state.value) { row(it) }
    }

    @Composable
    private fun FileRow(file: PixelSearchResultItem.FileItem) {
        // The MIME type doubles as the subtitle; when it is null, no subtitle is shown and the
        // file is opened with the wildcard type.
        ResultRow(file.title, file.mimeType, { ResIcon(R.drawable.rounded_folder_24) }) {
            // The read-grant flag lets the app that receives the content URI read it.
            open(Intent(Intent.ACTION_VIEW).setDataAndType(file.uri, file.mimeType ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    @Composable
    private fun ResultRow(title: String, subtitle: String?, icon: @Composable () -> Unit, onClick: () -> Unit) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 10.dp)
        ) {
            // A fixed 40 dp box centres icons of any size, so the titles line up.
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) { icon() }
            Spacer(modifier = Modifier.size(16.dp))
            Column {
                Text(text = title, style = MaterialTheme.typography.bodyLarge)
                if (subtitle != null) {
                    Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    @Composable
    private fun ResIcon(res: Int) {
        Icon(painterResource(res), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    @Composable
    private fun AppIcon(packageName: String) {
        val context = LocalContext.current
        // Keyed by package, so the icon is converted once per package; any failure, such as a
        // package that is gone, gives null and the generic apps icon.
        val bitmap = remember(packageName) {
            runCatching { AppUtil.drawableToBitmap(context.packageManager.getApplicationIcon(packageName)).asImageBitmap() }.getOrNull()
        }
        if (bitmap != null) Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(40.dp)) else ResIcon(R.drawable.rounded_apps_24)
    }

    private fun launchApp(packageName: String) {
        // A package without a launch intent does nothing; NEW_TASK starts the app in its own task.
        packageManager.getLaunchIntentForPackage(packageName)?.let { open(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Starts [intent]; an intent no app handles is dropped. */
    private fun open(intent: Intent) {
        // Only ActivityNotFoundException is caught, so any other exception from startActivity
        // still propagates.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Nothing on this device opens it.
        }
    }

    companion object {
        /** Settings switches of the sources the search reads; each is on unless stored off. */
        const val KEY_SEARCH_APPS = "pixel_search_apps_enabled"
        const val KEY_SEARCH_CONTACTS = "pixel_search_contacts_enabled"
        const val KEY_SEARCH_MEDIA = "pixel_search_media_enabled"
        const val KEY_SEARCH_FILES = "pixel_search_files_enabled"
        const val KEY_SEARCH_SETTINGS = "pixel_search_settings_enabled"
        const val KEY_SEARCH_SHORTCUTS = "pixel_search_shortcuts_enabled"
        /**
         * The enabled map holds only these keys, and getValue throws for any key not in it, so
         * every key read through getValue must be listed here.
         */
        val SOURCE_KEYS = listOf(KEY_SEARCH_APPS, KEY_SEARCH_CONTACTS, KEY_SEARCH_MEDIA, KEY_SEARCH_FILES, KEY_SEARCH_SETTINGS, KEY_SEARCH_SHORTCUTS)

        /** The feature id of the Quick Settings tiles page, which a tile result opens. */
        private const val QS_TILES_FEATURE = "Quick settings tiles"

        /** How far the search field must be dragged down, in pixels, to close the screen. */
        private const val CLOSE_DRAG_PX = 400f
    }
}
