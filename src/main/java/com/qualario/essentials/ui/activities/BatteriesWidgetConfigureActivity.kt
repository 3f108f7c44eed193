/*
 * Shows a bottom sheet for configuring one Batteries widget instance, identified by its app widget
 * id. When the sheet opens it reads two boolean settings from that widget's Glance preferences
 * state into local Compose state. The toggles change only that local state. Pressing Done writes
 * both values back, asks the widget to redraw, and then calls onDone; dismissing the sheet calls
 * onDismiss and saves nothing. BatteriesWidgetConfigureActivity hosts the sheet for the widget host.
 */
package com.qualario.essentials.ui.activities

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.datastore.preferences.core.Preferences
import com.qualario.essentials.R
import com.qualario.essentials.services.widgets.BatteriesWidget
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.HapticUtil
import kotlinx.coroutines.launch

/**
 * Started by the widget host with the widget's id (EXTRA_APPWIDGET_ID) when a Batteries widget is
 * placed or reconfigured. The result stays RESULT_CANCELED until Done, so a widget whose setup is
 * backed out of is not placed; Done returns RESULT_OK with the id. Without an id it just closes.
 */
class BatteriesWidgetConfigureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_CANCELED, result)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContent {
            EssentialsTheme {
                BatteriesWidgetConfigureSheet(
                    appWidgetId = appWidgetId,
                    onDone = {
                        setResult(RESULT_OK, result)
                        finish()
                    },
                    onDismiss = { finish() }
                )
            }
        }
    }
}

/**
 * Renders the sheet for appWidgetId. Loading and saving both resolve the Glance id from
 * appWidgetId through GlanceAppWidgetManager, so both work on the same widget instance.
 */
@Composable
private fun BatteriesWidgetConfigureSheet(
    appWidgetId: Int,
    onDone: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // Loading and saving both use these keys in the widget's preferences state, so renaming either
    // key would leave any value saved under the old name unread.
    val prefKey: Preferences.Key<Boolean> = booleanPreferencesKey("battery_widget_background_enabled")
    val centerItemsKey: Preferences.Key<Boolean> = booleanPreferencesKey("battery_widget_center_items")

    // These defaults match the fallbacks used when loading. An absent key, or a load that throws,
    // therefore leaves the sheet showing background on and centering off.
    var backgroundEnabled by remember { mutableStateOf(true) }
    var centerItems by remember { mutableStateOf(false) }

    // Load current state
    LaunchedEffect(appWidgetId) {
        // Runs whenever appWidgetId changes. Any exception from resolving the id or reading state
        // is swallowed, so the toggles keep whatever values they already had.
        try {
            val manager = GlanceAppWidgetManager(context)
            val glanceId = manager.getGlanceIdBy(appWidgetId)
            val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
            backgroundEnabled = prefs[prefKey] ?: true
            centerItems = prefs[centerItemsKey] ?: false
        } catch (_: Exception) { }
    }

    EssentialsBottomSheet(
        onDismissRequest = onDismiss
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.feat_batteries_title),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 8.dp)
            )

            RoundedCardContainer(
                spacing = 2.dp,
                cornerRadius = 24.dp
            ) {
                // Toggling only updates local state with a haptic tick. Nothing is persisted until
                // Done is pressed.
                IconToggleItem(
                    iconRes = R.drawable.rounded_circles_24,
                    title = stringResource(R.string.widget_background_title),
                    isChecked = backgroundEnabled,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        backgroundEnabled = it
                    }
                )
                IconToggleItem(
                    iconRes = R.drawable.rounded_format_align_center_24,
                    title = stringResource(R.string.widget_center_items_title),
                    isChecked = centerItems,
                    onCheckedChange = {
                        HapticUtil.performVirtualKeyHaptic(view)
                        centerItems = it
                    }
                )
            }

            Button(
                onClick = {
                    HapticUtil.performUIHaptic(view)
                    scope.launch {
                        // Save settings
                        try {
                            // Saving runs in the remembered coroutine scope because the Glance
                            // state calls are suspend functions. The lambda reads the toggle
                            // values when it runs, so it writes the latest choices.
                            val manager = GlanceAppWidgetManager(context)
                            val glanceId = manager.getGlanceIdBy(appWidgetId)
                            updateAppWidgetState(context, glanceId) { p ->
                                p[prefKey] = backgroundEnabled
                                p[centerItemsKey] = centerItems
                            }
                            // Redrawing has its own try so that a failed refresh still counts as a
                            // completed save. The values are already written and the widget can
                            // pick them up on its next update.
                            try {
                                BatteriesWidget().update(context, glanceId)
                            } catch (_: Exception) { }
                        } catch (_: Exception) { }
                        // Runs after the save attempt whether or not it succeeded, because both
                        // catch blocks swallow their exceptions. The caller therefore cannot tell
                        // a failed save from a successful one.
                        onDone()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.common_done))
            }
        }
    }
}
