/*
 * The notification lighting settings screen: the feature's switch, the style, side and colour
 * choices (each saved at once), the apps whose notifications light the screen (picked in the app
 * selection sheet) and a preview button. The preview shows the light with the current choices and
 * removes it after five seconds, or when the screen closes.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.domain.controller.NotificationLightingController
import com.qualario.essentials.domain.model.NotificationLightingColorMode
import com.qualario.essentials.domain.model.NotificationLightingSide
import com.qualario.essentials.domain.model.NotificationLightingStyle
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.sheets.AppSelectionSheet
import com.qualario.essentials.viewmodels.MainViewModel

/**
 * Shows the notification lighting settings, or nothing when the registry lookup returns null.
 * Style, side, colour mode and colour are read from the controller once, on first composition,
 * because `remember` has no keys. Each choice then sets its local state, so the chips redraw at
 * once, and writes the same value through the controller.
 */
@Composable
fun NotificationLightingSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    val feature = FeatureRegistry.find("Notification lighting") ?: return
    val lighting = NotificationLightingController
    var style by remember { mutableStateOf(lighting.getStyle(context)) }
    var side by remember { mutableStateOf(lighting.getSide(context)) }
    var colorMode by remember { mutableStateOf(lighting.getColorMode(context)) }
    var color by remember { mutableIntStateOf(lighting.getColor(context)) }
    var showApps by remember { mutableStateOf(false) }
    var previews by remember { mutableIntStateOf(0) }

    // Keyed on the tap count. The first composition has 0 and removes nothing. Each later tap
    // relaunches the effect, which cancels any earlier run that is still in progress.
    LaunchedEffect(previews) {
        if (previews > 0) removePreviewDashOverlay(viewModel, context)
    }
    // Runs once, when the screen enters composition. The result RemovePreviewOverlayOnDispose
    // returns is what Compose calls when the screen leaves.
    DisposableEffect(Unit) { RemovePreviewOverlayOnDispose(viewModel, context) }

    // The card has an empty `onClick`, so on this screen only its switch acts.
    FeatureCard(
        title = stringResource(feature.titleRes),
        iconRes = feature.iconRes,
        isEnabled = feature.isEnabled(viewModel),
        onToggle = { feature.onToggle(viewModel, context, it) },
        description = stringResource(feature.descriptionRes),
        enabled = feature.isToggleEnabled(viewModel, context),
        onClick = {}
    )
    // The label function gives STROKE its own text and every other style the system text. The same
    // two-way mapping is used for side (LEFT or otherwise right) and for colour mode.
    Choices(R.string.notification_lighting_style_title, NotificationLightingStyle.entries, style, {
        if (it == NotificationLightingStyle.STROKE) R.string.notification_lighting_style_stroke
        else R.string.notification_lighting_style_system
    }) {
        // Local state is set before saving, so the chip that was just chosen is the one marked on
        // the next recomposition.
        style = it
        lighting.save(context, NotificationLightingController.KEY_STYLE, it)
    }
    Choices(R.string.notification_lighting_side_title, NotificationLightingSide.entries, side, {
        if (it == NotificationLightingSide.LEFT) R.string.notification_lighting_side_left
        else R.string.notification_lighting_side_right
    }) {
        side = it
        lighting.save(context, NotificationLightingController.KEY_SIDE, it)
    }
    Choices(R.string.notification_lighting_color_title, NotificationLightingColorMode.entries, colorMode, {
        if (it == NotificationLightingColorMode.SYSTEM) R.string.notification_lighting_color_system
        else R.string.notification_lighting_color_custom
    }) {
        colorMode = it
        lighting.save(context, NotificationLightingController.KEY_COLOR_MODE, it)
    }
    // The colour row shows only in CUSTOM mode. Switching back to SYSTEM saves only the mode and
    // leaves the stored colour as it was.
    if (colorMode == NotificationLightingColorMode.CUSTOM) {
        // The lambda's argument is a colour taken from `customColors`, and `indexOf` turns it into
        // its position. Position 0 gets green, 1 blue, 2 orange and 3 pink.
        Choices(R.string.notification_lighting_custom_color_title, lighting.customColors, color, { index ->
            listOf(
                R.string.notification_lighting_color_green, R.string.notification_lighting_color_blue,
                R.string.notification_lighting_color_orange, R.string.notification_lighting_color_pink
            )[lighting.customColors.indexOf(index)]
        }) {
            // The colour is stored through `setColor`, not through the keyed `save` used for the
            // three choices above.
            color = it
            lighting.setColor(context, it)
        }
    }
    Button(onClick = { showApps = true }) { Text(stringResource(R.string.notification_lighting_allowed_apps)) }
    // The overlay is shown first. Bumping `previews` then restarts the removal effect above.
    Button(onClick = {
        viewModel.showPreviewOverlay(context)
        previews++
    }) { Text(stringResource(R.string.notification_lighting_preview)) }

    // The sheet loads and saves the allowed apps through the controller, using the context it
    // passes in. Dismissing it clears `showApps`, which removes it from composition.
    if (showApps) {
        AppSelectionSheet(
            onDismissRequest = { showApps = false },
            loadSelectedApps = { lighting.getAllowedApps(it) },
            saveSelectedApps = { ctx, apps -> lighting.saveAllowedApps(ctx, apps) }
        )
    }
}

/** A titled row of chips, one per value in [values], the [selected] one marked. */
@Composable
private fun <T> Choices(title: Int, values: List<T>, selected: T, label: (T) -> Int, onSelect: (T) -> Unit) {
    Text(stringResource(title), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
    // `selected` is matched with `==`, so only a value equal to it is marked. Any of the enum or
    // colour rows above can therefore mark at most one chip, or none.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { value ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(stringResource(label(value))) })
        }
    }
}
