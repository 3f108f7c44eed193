/*
 * The conscious gate itself, as the settings screen previews it and as ConsciousGateActivity shows
 * it over a selected app: the app's icon and name, the title and message, and a button to hold.
 * Holding fills the button over delaySeconds; a full fill calls onFinished once. Letting go
 * earlier empties it again and wiggles it. With "feel every second" on, a light haptic pulses once
 * a second while the button is not held.
 */
package com.qualario.essentials.ui.features.consciousgate

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.AppUtil
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun ConsciousGatePreview(
    title: String,
    message: String,
    appLabel: String,
    packageName: String?,
    delaySeconds: Int,
    onFinished: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val holdProgress = remember { Animatable(0f) }
    val wiggleOffsetX = remember { Animatable(0f) }
    val isHolding = remember { mutableStateOf(false) }
    val isActionInvoked = remember { mutableStateOf(false) }
    val feelEverySecond = remember {
        SettingsRepository(context).getBoolean(SettingsRepository.KEY_CONSCIOUS_GATE_FEEL_EVERY_SECOND)
    }
    if (feelEverySecond) {
        LaunchedEffect(Unit) { hapticPulseLoop(view, isHolding, isActionInvoked) }
    }
    val icon = remember(packageName) {
        packageName?.let {
            runCatching {
                BitmapPainter(AppUtil.drawableToBitmap(context.packageManager.getApplicationIcon(it)).asImageBitmap())
            }.getOrNull()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon?.let { Image(painter = it, contentDescription = null, modifier = Modifier.size(72.dp)) }
            Text(appLabel, style = MaterialTheme.typography.titleMedium)
            Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
            Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            Box(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .offset { IntOffset(wiggleOffsetX.value.roundToInt(), 0) }
                    .fillMaxWidth()
                    .height(64.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .pointerInput(delaySeconds) {
                        detectTapGestures(onPress = {
                            if (isActionInvoked.value) return@detectTapGestures
                            isHolding.value = true
                            val completed = Ref.BooleanRef()
                            val hold = scope.launch {
                                runHoldAnimation(holdProgress, completed, delaySeconds * 1000L)
                                if (completed.element && !isActionInvoked.value) {
                                    isActionInvoked.value = true
                                    onFinished()
                                }
                            }
                            tryAwaitRelease()
                            isHolding.value = false
                            if (!completed.element) {
                                hold.cancel()
                                scope.launch { resetHoldProgress(holdProgress) }
                                scope.launch { performWiggle(view, wiggleOffsetX) }
                            }
                        })
                    },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .fillMaxWidth(holdProgress.value)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                )
                Text(
                    stringResource(R.string.conscious_gate_hold_to_continue, delaySeconds),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
