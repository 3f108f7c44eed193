/*
 * Listens for shake gestures while the screen is resumed and the setting is on, then opens a help
 * sheet. The detector's two callbacks run the whole flow: a light haptic on the second shake, then
 * a strong haptic and the showHelpSheet flag once the gesture completes. Both skip when
 * HelpSheetTracker reports a sheet already open, so sheets never stack.
 */
package com.qualario.essentials.ui.core.sheets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.hardware.ShakeDetector
import com.qualario.essentials.viewmodels.MainViewModel

@Composable
fun ShakeForHelp(
    feature: Feature? = null,
    viewModel: MainViewModel = viewModel()
) {
    val isShakeEnabled by viewModel.isShakeForHelpEnabled
    var showHelpSheet by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val view = LocalView.current
    // The detector is remembered only per context, so its callback reads the view through this
    // state and always gets the current one without rebuilding the detector.
    val currentView by rememberUpdatedState(view)

    val shakeDetector = remember(context) {
        ShakeDetector(
            context,
            { count ->
                // On the second shake, trigger a small haptic hint
                if (count == 2 && !HelpSheetTracker.isAnyOpen()) {
                    HapticUtil.performMicroHaptic(currentView)
                }
            },
            {
                // Once the shake gesture completes, confirm with haptics and show the help sheet
                if (!HelpSheetTracker.isAnyOpen()) {
                    HapticUtil.performStrongDoubleHaptic(context)
                    showHelpSheet = true
                }
            }
        )
    }

    // Keyed on the setting, so toggling it restarts the effect; stop runs on pause or dispose, so
    // listening never outlives the resumed screen.
    LifecycleResumeEffect(isShakeEnabled) {
        if (isShakeEnabled) {
            shakeDetector.start()
        }

        onPauseOrDispose {
            shakeDetector.stop()
        }
    }

    if (showHelpSheet) {
        // Custom help for the feature id wins, then the generic feature sheet; with no feature,
        // plain instructions show.
        val customHelp = feature?.let { FeatureCustomHelp.forFeature(it.id) }
        if (customHelp != null) {
            customHelp.sheet({ showHelpSheet = false })
        } else if (feature != null) {
            FeatureHelpBottomSheet(
                onDismissRequest = { showHelpSheet = false },
                feature = feature,
                viewModel = viewModel
            )
        } else {
            InstructionsBottomSheet(onDismissRequest = { showHelpSheet = false })
        }
    }
}
