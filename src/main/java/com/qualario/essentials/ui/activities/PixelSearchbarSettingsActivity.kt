/*
 * Settings of the search bar widget, opened from its feature entry. The user picks the widget's
 * style (the default search pill, empty, date, music or another app's widget), the date pattern
 * and pill of the date style, the app widget the widget style mirrors, and whether a tap runs the
 * search bar automations; below come the sources the search-results screen reads and the cards of
 * the permissions two of them need (contacts, all-files access). Each choice is stored at once,
 * and a change of what the widget shows redraws every placed widget and restarts
 * WidgetScraperService for the new style.
 */
package com.qualario.essentials.ui.activities

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.services.widgets.PixelSearchbarWidget
import com.qualario.essentials.services.widgets.SearchbarRenderState
import com.qualario.essentials.services.widgets.WidgetScraperService
import com.qualario.essentials.ui.core.cards.PermissionCard
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.viewmodels.MainViewModel
import java.text.SimpleDateFormat
import kotlinx.coroutines.launch

/**
 * Shows the search bar widget's settings as one scrolling Compose screen. Each control reads its
 * starting value from SettingsRepository once, keeps it in remembered state and writes it back on
 * every change. Style, date, pill, provider and tap-action changes go through the local changed
 * helper, which stores the value, starts WidgetScraperService, raises
 * SearchbarRenderState.revision and redraws every PixelSearchbarWidget. Source toggles are stored
 * directly, with no redraw. The screen reads resumeCount, so each onResume recomposes it and the
 * permission cards are rebuilt.
 */
class PixelSearchbarSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The view model is created inside composition and scoped to this activity; it feeds
            // the theme and is passed on to the permission cards.
            val viewModel: MainViewModel = viewModel()
            EssentialsTheme(pitchBlackTheme = viewModel.isPitchBlackThemeEnabled.value) {
                Surface(modifier = Modifier.fillMaxSize()) { SettingsScreen(viewModel) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a system permission screen resumes the activity, and this bump makes
        // SettingsScreen recompose with the current grants.
        resumeCount.value++
    }

    /** Raised on each resume, so the permission cards read the grants again. */
    private val resumeCount = mutableStateOf(0)

    @Composable
    private fun SettingsScreen(viewModel: MainViewModel) {
        // remember keeps one repository for the screen's life in composition instead of building
        // one on every recomposition.
        val repository = remember { SettingsRepository(this) }
        val scope = rememberCoroutineScope()
        // Each value is read from storage only on first composition; after that the state, not the
        // repository, decides what the controls show.
        val type = remember { mutableStateOf(repository.getPixelSearchbarType()) }
        val dateFormat = remember { mutableStateOf(repository.getPixelSearchbarDateFormat()) }
        val pill = remember { mutableStateOf(repository.getPixelSearchbarBackgroundPill()) }
        val provider = remember { mutableStateOf(repository.getPixelSearchbarWidgetProvider()) }
        val tapAction = remember { mutableStateOf(repository.getPixelSearchbarTapActionEnabled()) }
        val sources = remember {
            // A source that was never stored reads as true, so every search source starts enabled.
            PixelSearchResultsActivity.SOURCE_KEYS.associateWith { mutableStateOf(repository.getBoolean(it, true)) }
        }

        /** Stores a change of what the widget shows, then redraws the widgets and restarts the scraper. */
        fun changed(store: () -> Unit) {
            // The value is stored first, so the service started next and the widget redraw both
            // read the new setting.
            store()
            // If the service fails to start, the failure is swallowed, so the stored change and
            // the redraw below still go ahead.
            runCatching { startService(Intent(this, WidgetScraperService::class.java)) }
            // updateAll suspends, so it runs in the composition's scope and is cancelled if the
            // screen leaves composition.
            scope.launch {
                // The revision is raised before updateAll, so it already holds the new count when
                // the widgets render.
                SearchbarRenderState.revision++
                PixelSearchbarWidget().updateAll(this@PixelSearchbarSettingsActivity)
            }
        }

        // systemBarsPadding comes before the scroll, so under edge-to-edge the scrolling content
        // stays clear of the system bars.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text(stringResource(R.string.feat_pixel_searchbar_title), style = MaterialTheme.typography.headlineMedium)
            Header(R.string.pixel_searchbar_style_title)
            // Picking a style, even the one already selected, stores it again and restarts the
            // scraper through changed.
            STYLES.forEach { (value, label) ->
                Choice(stringResource(label), type.value == value) {
                    type.value = value
                    changed { repository.setPixelSearchbarType(value) }
                }
            }
            // The date pattern and pill controls exist only while the date style is selected.
            if (type.value == "date") {
                // The field shows every keystroke, but only parseable patterns are stored. Typing
                // a lone quote, as in 'at, makes SimpleDateFormat throw, so the widget keeps the
                // last valid pattern until the quote is closed.
                OutlinedTextField(
                    value = dateFormat.value,
                    onValueChange = { pattern ->
                        dateFormat.value = pattern
                        // Only a pattern SimpleDateFormat accepts is stored, so the widget never gets a broken one.
                        if (pattern.isNotBlank() && runCatching { SimpleDateFormat(pattern) }.isSuccess) {
                            // Each accepted keystroke stores the pattern, starts the service and
                            // redraws all widgets.
                            changed { repository.setPixelSearchbarDateFormat(pattern) }
                        }
                    },
                    label = { Text(stringResource(R.string.pixel_searchbar_date_format)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The pill toggle is only offered with the date style, but its stored value is
                // kept when another style is picked.
                Toggle(stringResource(R.string.pixel_searchbar_background_pill), pill.value) {
                    pill.value = it
                    changed { repository.setPixelSearchbarBackgroundPill(it) }
                }
            }
            // The provider list is shown only for the widget style.
            if (type.value == "widget") {
                Header(R.string.pixel_searchbar_widget_provider)
                // Because this remember sits inside the if, leaving the widget style forgets the
                // list, and coming back queries the installed providers again.
                val providers = remember { AppWidgetManager.getInstance(this@PixelSearchbarSettingsActivity).installedProviders }
                providers.forEach { info ->
                    val name = info.provider.flattenToString()
                    // Selection is matched on the flattened ComponentName, the same string that is
                    // stored. A saved provider that is no longer installed shows no selected row.
                    Choice(info.loadLabel(packageManager), provider.value == name) {
                        provider.value = name
                        changed { repository.setPixelSearchbarWidgetProvider(name) }
                    }
                }
            }
            // The tap action also goes through changed, so flipping it restarts the scraper and
            // redraws the widgets.
            Toggle(stringResource(R.string.pixel_searchbar_tap_action), tapAction.value) {
                tapAction.value = it
                changed { repository.setPixelSearchbarTapActionEnabled(it) }
            }
            Header(R.string.pixel_search_sources_title)
            // Source toggles write straight to the repository without calling changed: they are
            // keys of the search-results screen, not of the widget.
            SOURCE_LABELS.forEach { (key, label) ->
                val state = sources.getValue(key)
                Toggle(stringResource(label), state.value) {
                    state.value = it
                    repository.putBoolean(key, it)
                }
            }
            // This read subscribes the screen to resumeCount; without it, a grant made in system
            // settings would not show until the activity was recreated.
            resumeCount.value
            // The permission items are rebuilt from the two permissions on each recomposition.
            PermissionUIHelper.getPermissionItemsFromEnums(
                listOf(AppPermission.READ_CONTACTS, AppPermission.STORAGE), this@PixelSearchbarSettingsActivity, viewModel, this@PixelSearchbarSettingsActivity
            ).forEach { PermissionCard(it) }
        }
    }

    /**
     * The top padding of 16dp sets each section apart from the one above.
     */
    @Composable
    private fun Header(res: Int) {
        Text(
            stringResource(res),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
        )
    }

    /**
     * The whole row and the radio button both call onSelect, so a tap on the label selects too.
     */
    @Composable
    private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
            RadioButton(selected = selected, onClick = onSelect)
            Text(label)
        }
    }

    /**
     * The label takes the spare width and pushes the switch to the end; only the switch reacts to
     * taps.
     */
    @Composable
    private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(label, modifier = Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }

    /**
     * The order of STYLES is the order of the radio buttons on screen.
     */
    private companion object {
        /** The styles the widget draws, with their labels; any value but the first four is the default pill. */
        val STYLES = listOf(
            "default" to R.string.pixel_searchbar_style_default,
            "empty" to R.string.pixel_searchbar_style_empty,
            "date" to R.string.pixel_searchbar_style_date,
            "music" to R.string.pixel_searchbar_style_music,
            "widget" to R.string.pixel_searchbar_style_widget
        )

        /**
         * Each key here must also be in SOURCE_KEYS, or sources.getValue in the screen throws
         * NoSuchElementException.
         */
        val SOURCE_LABELS = listOf(
            PixelSearchResultsActivity.KEY_SEARCH_APPS to R.string.pixel_search_results_apps_title,
            PixelSearchResultsActivity.KEY_SEARCH_CONTACTS to R.string.pixel_search_results_contacts_title,
            PixelSearchResultsActivity.KEY_SEARCH_MEDIA to R.string.pixel_search_results_media_title,
            PixelSearchResultsActivity.KEY_SEARCH_FILES to R.string.pixel_search_results_files_title,
            PixelSearchResultsActivity.KEY_SEARCH_SETTINGS to R.string.pixel_search_results_settings_title,
            PixelSearchResultsActivity.KEY_SEARCH_SHORTCUTS to R.string.pixel_search_results_shortcuts_title
        )
    }
}
