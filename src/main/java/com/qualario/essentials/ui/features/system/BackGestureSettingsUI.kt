/*
 * Renders the back-gesture settings screen: two sliders for the global left and right edge widths,
 * a list of per-app overrides, and sheets for picking an app, editing its widths and granting
 * permissions. Slider drags write straight into MainViewModel state and drive a shared
 * EdgePreviewState, which EdgeWidthPreview turns into a translucent full-height bar at the chosen
 * screen edge. A drag is only applied to the system when the gesture ends, and only if secure
 * settings can be written; otherwise state is refreshed and the permission sheet opens. Per-app
 * entries flow one way: the picker seeds a config from the global widths, then BackGestureAppSheet
 * edits it and commits through updateBackGestureAppConfig.
 */
package com.qualario.essentials.ui.features.system

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.BackGestureAppConfig
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.cards.FeatureCard
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.ui.core.sheets.PermissionItem
import com.qualario.essentials.ui.core.sheets.PermissionsBottomSheet
import com.qualario.essentials.ui.core.sheets.SingleAppSelectionSheet
import com.qualario.essentials.ui.modifiers.highlight
import com.qualario.essentials.utils.AppUtil
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.PermissionUtils
import com.qualario.essentials.viewmodels.MainViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Public identifier string for the back gesture feature, visible outside this file.
 */
const val BACK_GESTURE_FEATURE_ID = "Back gesture"

@Composable
fun BackGestureSettingsUI(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    highlightSetting: String? = null
) {
    // The context is used for package lookups and for the view model calls that add, update or
    // remove per-app configs.
    val context = LocalContext.current
    val view = LocalView.current
    // Three pieces of local screen state decide which sheet is shown: the permission sheet, the
    // app picker, and the per-app width sheet, which opens whenever editingPackageName is
    // non-null.
    var showPermissionSheet by remember { mutableStateOf(false) }
    var showAppPicker by remember { mutableStateOf(false) }
    var editingPackageName by remember { mutableStateOf<String?>(null) }
    // One preview state is shared by both global sliders, so dragging either edge moves the same
    // overlay between sides.
    val previewState = rememberEdgePreviewState()
    val disabledLabel = stringResource(R.string.feat_back_gesture_off)

    // Re-read permission and edge state whenever the screen resumes.
    LifecycleResumeEffect(Unit) {
        viewModel.refreshBackGestureState()
        // The effect must return an onPauseOrDispose block; nothing needs undoing on pause, so it
        // is empty.
        onPauseOrDispose { }
    }

    // Writing the secure setting needs WRITE_SECURE_SETTINGS or a granted Shizuku or root shell.
    val isShellGranted = (viewModel.isShizukuAvailable.value && viewModel.isShizukuPermissionGranted.value) ||
        (viewModel.isRootAvailable.value && viewModel.isRootPermissionGranted.value)
    // Either a direct grant or a shell grant allows writing the setting, so the sliders and the
    // permission sheet both use this combined flag.
    val isWriteSecureEnabled = viewModel.isWriteSecureSettingsEnabled.value || isShellGranted
    // Per-app automation depends on whichever detection mode the user chose, usage access or
    // accessibility, so only that mode's permission is checked.
    val isAutomationPermissionGranted = if (viewModel.isUseUsageAccess.value) {
        viewModel.isUsageStatsPermissionGranted.value
    } else {
        viewModel.isAccessibilityEnabled.value
    }

    if (showPermissionSheet) {
        // The combined write flag is passed as isShellGranted, so the shell row shows as granted
        // even when only the direct secure-settings grant is present.
        BackGesturePermissionsSheet(
            viewModel = viewModel,
            isShellGranted = isWriteSecureEnabled,
            isAutomationPermissionGranted = isAutomationPermissionGranted,
            onDismiss = { showPermissionSheet = false }
        )
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
            // Each drag step updates the view model value at once so the label and preview follow
            // the finger, while the system write waits for onValueChangeFinished.
            EdgeWidthSlider(
                left = true,
                value = viewModel.backGestureLeftScale.floatValue,
                onValueChange = {
                    viewModel.backGestureLeftScale.floatValue = it
                    previewState.show(EdgeSide.LEFT)
                },
                onValueChangeFinished = {
                    previewState.hide()
                    if (isWriteSecureEnabled) {
                        // true selects the left edge, matching the slider's left = true.
                        viewModel.applyBackGestureScale(true)
                    } else {
                        // Without write access the state is re-read before the permission sheet
                        // opens.
                        viewModel.refreshBackGestureState()
                        showPermissionSheet = true
                    }
                },
                modifier = Modifier.highlight(highlightSetting == "back_gesture_left_width"),
                description = R.string.feat_back_gesture_default_width_desc
            )
            EdgeWidthSlider(
                left = false,
                value = viewModel.backGestureRightScale.floatValue,
                onValueChange = {
                    viewModel.backGestureRightScale.floatValue = it
                    previewState.show(EdgeSide.RIGHT)
                },
                onValueChangeFinished = {
                    previewState.hide()
                    if (isWriteSecureEnabled) {
                        viewModel.applyBackGestureScale(false)
                    } else {
                        viewModel.refreshBackGestureState()
                        showPermissionSheet = true
                    }
                },
                modifier = Modifier.highlight(highlightSetting == "back_gesture_right_width"),
                description = R.string.feat_back_gesture_default_width_desc
            )
        }

        // A warning appears only when both global edges are exactly 0, the value formatEdgeScale
        // labels as off.
        if (viewModel.backGestureLeftScale.floatValue == 0f && viewModel.backGestureRightScale.floatValue == 0f) {
            BothEdgesOffNotice(Modifier.padding(top = 8.dp))
        }

        Text(
            text = stringResource(R.string.back_gesture_apps_section),
            modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium
        )

        RoundedCardContainer(
            modifier = Modifier.highlight(highlightSetting == "back_gesture_apps"),
            spacing = 2.dp,
            cornerRadius = 24.dp
        ) {
            // One card per saved app override; tapping a card opens its width sheet and the close
            // button removes the override.
            viewModel.backGestureAppConfigs.value.forEach { config ->
                val painter = remember(config.packageName) {
                    runCatching {
                        BitmapPainter(
                            AppUtil.drawableToBitmap(context.packageManager.getApplicationIcon(config.packageName))
                                .asImageBitmap()
                        )
                    }.getOrNull()
                }
                val label = appLabel(config.packageName)
                // For example, scales 0.5 and 0 give a summary built from "50%" and the off label.
                val summary = stringResource(
                    R.string.back_gesture_app_summary,
                    formatEdgeScale(config.leftScale, disabledLabel),
                    formatEdgeScale(config.rightScale, disabledLabel)
                )
                FeatureCard(
                    title = label,
                    isEnabled = true,
                    onToggle = {},
                    onClick = { editingPackageName = config.packageName },
                    hasMoreSettings = true,
                    showToggle = false,
                    description = summary,
                    actionContent = {
                        IconButton(onClick = {
                            HapticUtil.performVirtualKeyHaptic(view)
                            viewModel.removeBackGestureAppConfig(config.packageName, context)
                        }) {
                            Icon(
                                painter = painterResource(R.drawable.rounded_close_24),
                                contentDescription = stringResource(R.string.back_gesture_delete_app_desc)
                            )
                        }
                    },
                    iconPainter = painter
                )
            }
            // Adding an app needs both permissions, since the override is applied by the
            // automation service writing the secure setting; if either is missing the permission
            // sheet opens instead of the picker.
            FeatureCard(
                title = stringResource(R.string.back_gesture_add_app),
                isEnabled = true,
                onToggle = {},
                onClick = {
                    if (isWriteSecureEnabled && isAutomationPermissionGranted) {
                        showAppPicker = true
                    } else {
                        showPermissionSheet = true
                    }
                },
                iconRes = R.drawable.rounded_add_24,
                hasMoreSettings = false,
                showToggle = false,
                description = stringResource(R.string.back_gesture_add_app_desc)
            )
        }

        Text(
            text = stringResource(R.string.back_gesture_automation_note),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    if (showAppPicker) {
        SingleAppSelectionSheet(
            onDismissRequest = { showAppPicker = false },
            onAppSelected = { app ->
                val exists = viewModel.backGestureAppConfigs.value.any { it.packageName == app.packageName }
                if (!exists) {
                    viewModel.updateBackGestureAppConfig(
                        BackGestureAppConfig(
                            packageName = app.packageName,
                            leftScale = viewModel.backGestureLeftScale.floatValue,
                            rightScale = viewModel.backGestureRightScale.floatValue
                        ),
                        context
                    )
                }
                // Open the width sheet for the selected app.
                editingPackageName = app.packageName
            },
            showSystemApps = true
        )
    }

    // If the edited package is not in the list yet, a fresh BackGestureAppConfig with only the
    // package name is used, so the sheet can still open before the view model list updates.
    editingPackageName?.let { packageName ->
        val config = viewModel.backGestureAppConfigs.value.firstOrNull { it.packageName == packageName }
            ?: BackGestureAppConfig(packageName)
        BackGestureAppSheet(
            title = appLabel(packageName),
            config = config,
            onConfigChange = { viewModel.updateBackGestureAppConfig(it, context) },
            onDismiss = { editingPackageName = null }
        )
    }

    // Shows the effective edge width while a slider is being dragged.
    EdgeWidthPreview(
        state = previewState,
        leftScale = viewModel.backGestureLeftScale.floatValue,
        rightScale = viewModel.backGestureRightScale.floatValue
    )
}

/**
 * Identifies which screen edge the preview bar is drawn on.
 */
private enum class EdgeSide { LEFT, RIGHT }

// Tracks which edge is previewed; hide() fades out and clears the side after a short delay.
private class EdgePreviewState(private val scope: CoroutineScope) {
    /**
     * side stays set during the fade-out so the bar keeps its position while it disappears;
     * visible drives the fade.
     */
    var side by mutableStateOf<EdgeSide?>(null)
    var visible by mutableStateOf(false)
    private var hideJob: Job? = null

    /**
     * show cancels any pending hide, so a drag that resumes within the delay keeps the same bar
     * instead of clearing it.
     */
    fun show(side: EdgeSide) {
        this.side = side
        visible = true
        hideJob?.cancel()
    }

    fun hide() {
        hideJob?.cancel()
        visible = false
        // After 450 ms the side is cleared only if nothing has shown the preview again in the
        // meantime, which lets the fade-out finish first. For example, hide then show 200 ms later
        // leaves side set and visible true.
        hideJob = scope.launch {
            delay(450)
            if (!visible) side = null
        }
    }
}

@Composable
private fun rememberEdgePreviewState(): EdgePreviewState {
    // The coroutine scope is tied to this composition, so a pending hide job is cancelled when the
    // screen or sheet leaves composition.
    val scope = rememberCoroutineScope(); return remember { EdgePreviewState(scope) }
}

@Composable
private fun BackGestureAppSheet(title: String, config: BackGestureAppConfig, onConfigChange: (BackGestureAppConfig) -> Unit, onDismiss: () -> Unit) {
    // Edits are kept locally and keyed on the package name, so a new config object for the same
    // app does not reset a slider mid-drag; a different package starts from its own config.
    var current by remember(config.packageName) { mutableStateOf(config) }
    // The sheet has its own preview state, separate from the main screen's, so its overlay
    // reflects the app's widths rather than the global ones.
    val previewState = rememberEdgePreviewState()
    EssentialsBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            RoundedCardContainer(spacing = 2.dp, cornerRadius = 24.dp) {
                EdgeWidthSlider(
                    left = true,
                    value = current.leftScale,
                    onValueChange = { current = current.copy(leftScale = it); previewState.show(EdgeSide.LEFT) },
                    onValueChangeFinished = { previewState.hide(); onConfigChange(current) }
                )
                EdgeWidthSlider(
                    left = false,
                    value = current.rightScale,
                    onValueChange = { current = current.copy(rightScale = it); previewState.show(EdgeSide.RIGHT) },
                    onValueChangeFinished = { previewState.hide(); onConfigChange(current) }
                )
            }
            // Same rule as the global warning: shown only when both app edges are exactly 0.
            if (current.leftScale == 0f && current.rightScale == 0f) {
                BothEdgesOffNotice()
            }
            Text(stringResource(R.string.back_gesture_app_sheet_desc), modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // The preview is placed inside the bottom sheet content so it shows while the sheet is
        // open.
        EdgeWidthPreview(previewState, current.leftScale, current.rightScale)
    }
}

@Composable
private fun BothEdgesOffNotice(modifier: Modifier = Modifier) {
    RoundedCardContainer(
        modifier = modifier.fillMaxWidth(),
        cornerRadius = 24.dp,
        containerColor = MaterialTheme.colorScheme.errorContainer
    ) {
        Text(
            text = stringResource(R.string.back_gesture_both_off),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun EdgeWidthSlider(
    left: Boolean,
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
    @StringRes description: Int = R.string.feat_back_gesture_width_desc
) {
    // The slider is configured for 0 to 1 with nine intermediate stops and a 0.1 increment, i.e.
    // tenths of the stock width, where 0 means the edge is off.
    val disabledLabel = stringResource(R.string.feat_back_gesture_off); ConfigSliderItem(
        title = stringResource(if (left) R.string.feat_back_gesture_left_title else R.string.feat_back_gesture_right_title),
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        valueRange = 0f..1f,
        steps = 9,
        increment = 0.1f,
        valueDisplay = { formatEdgeScale(it, disabledLabel) },
        onValueChangeFinished = onValueChangeFinished,
        iconRes = if (left) R.drawable.rounded_border_left_24 else R.drawable.rounded_border_right_24,
        supportingText = stringResource(description)
    )
}

/**
 * Zero or below shows the off label; any other value is a rounded percentage, e.g. 0.3 becomes
 * "30%" and 1.0 becomes "100%".
 */
private fun formatEdgeScale(value: Float, disabledLabel: String): String =
    if (value <= 0f) disabledLabel else "${(value * 100f).roundToInt()}%"

@Composable
private fun EdgeWidthPreview(state: EdgePreviewState, leftScale: Float, rightScale: Float) {
    // The fade animation runs before the early return, so it keeps animating after visible changes
    // and recomposes the overlay as alpha moves away from 0.
    val alpha by animateFloatAsState(if (state.visible) 1f else 0f, label = "edgePreviewAlpha")
    val side = state.side
    // Nothing is drawn before any side is chosen or once the fade reaches fully transparent, so
    // the popup window exists only while the preview is on screen.
    if (side == null || alpha == 0f) return
    val context = LocalContext.current
    val density = LocalDensity.current
    // The platform's stock back-gesture inset is read once by resource name from the android
    // package; if the identifier is not found, it stays 0 and the bar has no width.
    val stockWidth = remember { context.resources.getIdentifier("config_backGestureInset", "dimen", "android").takeIf { it != 0 }?.let(context.resources::getDimensionPixelSize) ?: 0 }
    // The bar width is the stock inset times the edge scale, converted from pixels; for example 60
    // px at scale 0.5 gives 30 px in dp.
    val target = with(density) { (stockWidth * (if (side == EdgeSide.LEFT) leftScale else rightScale)).toDp() }
    // Width changes animate, so stepping the slider grows or shrinks the bar smoothly instead of
    // jumping.
    val width by animateDpAsState(target, label = "edgePreviewWidth")

    val positionProvider = remember {
        object : PopupPositionProvider {
            /**
             * The popup always sits at the window origin, independent of any anchor, so the
             * full-size box below can span the screen.
             */
            override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) = IntOffset.Zero
        }
    }
    // The overlay takes no focus or touches and may extend past the window bounds.
    Popup(
        popupPositionProvider = positionProvider,
        properties = PopupProperties(
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            excludeFromSystemGesture = false
        )
    ) {
        Box(Modifier.fillMaxSize().alpha(alpha), contentAlignment = Alignment.TopStart) {
            // The bar is vertically centred, fills the height, and sits at the physical left or
            // right edge, in the theme's primary colour at 35% opacity.
            Box(Modifier.align(if (side == EdgeSide.LEFT) AbsoluteAlignment.CenterLeft else AbsoluteAlignment.CenterRight).fillMaxHeight().width(width).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)))
        }
    }
}

@Composable
private fun BackGesturePermissionsSheet(viewModel: MainViewModel, isShellGranted: Boolean, isAutomationPermissionGranted: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Whether the shell service is installed decides the shell row's wording and whether its
    // action installs the service or requests its permission.
    val isShizukuInstalled = viewModel.isShizukuAvailable.value
    val usesUsageStats = viewModel.isUseUsageAccess.value

    val shellPermissionItem = PermissionItem(
        icon = R.drawable.rounded_adb_24,
        title = if (!isShizukuInstalled) R.string.perm_shizuku_title else R.string.perm_shizuku_grant_title,
        description = if (!isShizukuInstalled) R.string.perm_shizuku_desc else R.string.perm_shizuku_grant_desc,
        features = listOf(R.string.feat_back_gesture_title),
        actionText = if (!isShizukuInstalled) R.string.perm_shizuku_install_action else if (isShellGranted) R.string.perm_action_granted else R.string.perm_action_grant,
        onAction = {
            if (!isShizukuInstalled) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shell-service.example/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                // The grant request goes through the view model; the sheet's flags are recomputed
                // by the caller when the screen resumes and refreshes state.
                viewModel.requestShizukuPermission()
            }
        },
        isGranted = isShellGranted
    )

    // The second row matches the detection mode the caller used for isAutomationPermissionGranted,
    // so the row and the add-app check always agree.
    val automationPermissionItem = if (usesUsageStats) {
        PermissionItem(
            icon = R.drawable.rounded_data_usage_24,
            title = R.string.perm_usage_stats_title,
            description = R.string.perm_usage_stats_desc_app_lock,
            features = listOf(R.string.back_gesture_apps_section),
            actionText = if (isAutomationPermissionGranted) R.string.perm_action_granted else R.string.perm_action_enable,
            onAction = { PermissionUtils.openUsageStatsSettings(context) },
            isGranted = isAutomationPermissionGranted
        )
    } else {
        PermissionItem(
            icon = R.drawable.rounded_accessibility_new_24,
            title = R.string.perm_accessibility_title,
            description = R.string.perm_accessibility_desc_common,
            features = listOf(R.string.back_gesture_apps_section),
            actionText = if (isAutomationPermissionGranted) R.string.label_enabled else R.string.perm_action_enable,
            onAction = { PermissionUtils.openAccessibilitySettings(context) },
            isGranted = isAutomationPermissionGranted
        )
    }

    // The sheet lists the write-access row first, then the automation row.
    PermissionsBottomSheet(
        onDismissRequest = onDismiss,
        featureTitle = R.string.feat_back_gesture_title,
        permissions = listOf(shellPermissionItem, automationPermissionItem)
    )
}

@Composable
private fun appLabel(packageName: String): String {
    val context = LocalContext.current
    // The label is looked up once per package name; if the app cannot be found or the lookup
    // throws, the package name itself is shown.
    return remember(packageName) {
        runCatching {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        }.getOrDefault(packageName)
    }
}
