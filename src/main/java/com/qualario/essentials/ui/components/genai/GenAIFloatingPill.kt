/*
 * The DIY tab's floating "describe an automation" pill. The user writes what the automation
 * should do and sends it; the on-device model (OnDeviceModelStandIn here) answers with an
 * AutomationSuggestion as JSON, and a suggestion that names at least one action the app has goes
 * to onSuggestion, which opens it as a draft in the editor. An answer without such actions shows
 * "No actions defined" with a retry button; no model, or an answer that can't be read, shows that
 * the model is unavailable. The slot contents (the empty-state message, the faded placeholder and
 * the two 20dp icons) are top-level vals, so Kotlin creates each lambda once. Colors and type
 * styles are read from MaterialTheme only when the lambda runs, so they follow the theme in effect
 * where the slot is drawn.
 */
package com.qualario.essentials.ui.components.genai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.qualario.essentials.R
import com.qualario.essentials.domain.genai.AutomationSuggestion
import com.qualario.essentials.domain.genai.AutomationSuggestion_GeneratedProvider
import com.qualario.essentials.domain.genai.toDraftAutomation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import stubs.genai.OnDeviceModelStandIn

/**
 * Unlike the placeholder, this text is a literal rather than a string resource. Its own 14dp
 * padding on every side sets its spacing.
 */
private val noActionsTextLambda: @Composable () -> Unit = {
    val bodyMedium = MaterialTheme.typography.bodyMedium
    Text(
        text = "No actions defined",
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = bodyMedium
    )
}

/**
 * Alpha 0.6 dims onPrimary so the text reads as a hint. No padding is added, so the slot it fills
 * decides its spacing.
 */
private val describePlaceholderLambda: @Composable () -> Unit = {
    val s = stringResource(R.string.diy_genai_describe_placeholder)
    val bodyMedium = MaterialTheme.typography.bodyMedium
    Text(
        text = s,
        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.6f),
        style = bodyMedium
    )
}

/**
 * With a null contentDescription, accessibility services skip the icon, so any spoken label has to
 * come from the control around it.
 */
private val refreshIconLambda: @Composable () -> Unit = {
    val painter = painterResource(R.drawable.rounded_refresh_24)
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * Unlike the other three, this icon is tinted primary instead of onPrimary, so it stands out only
 * against a background that is not the primary color.
 */
private val checkIconLambda: @Composable () -> Unit = {
    val painter = painterResource(R.drawable.rounded_check_24)
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/** What the pill shows after an answer: nothing yet, no usable actions, or no model. */
private enum class PillResult { NONE, NO_ACTIONS, UNAVAILABLE }

/**
 * The pill; [onSuggestion] gets the model's answer (AutomationSuggestion as JSON) when it names an
 * action the app has.
 */
@Composable
fun GenAIFloatingPill(
    onSuggestion: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    var prompt by remember { mutableStateOf("") }
    var isThinking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf(PillResult.NONE) }

    fun send() {
        val text = prompt.trim()
        if (text.isEmpty() || isThinking) return
        isThinking = true
        result = PillResult.NONE
        scope.launch {
            val answer = withContext(Dispatchers.Default) {
                runCatching {
                    OnDeviceModelStandIn.generate(text, AutomationSuggestion_GeneratedProvider())
                }.getOrNull()
            }
            val suggestion = answer?.let { runCatching { Gson().fromJson(it, AutomationSuggestion::class.java) }.getOrNull() }
            isThinking = false
            result = when {
                suggestion == null -> PillResult.UNAVAILABLE
                runCatching { suggestion.toDraftAutomation() }.getOrNull() == null -> PillResult.NO_ACTIONS
                else -> {
                    prompt = ""
                    onSuggestion(answer)
                    PillResult.NONE
                }
            }
        }
    }

    val retry = stringResource(R.string.diy_genai_retry)
    val sendLabel = stringResource(R.string.diy_genai_send)
    Surface(modifier = modifier, shape = CircleShape, color = MaterialTheme.colorScheme.primary) {
        Row(Modifier.padding(start = 20.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            when (result) {
                PillResult.NO_ACTIONS -> {
                    // A tap on the message goes back to the description, to change it.
                    Row(Modifier.weight(1f).clickable { result = PillResult.NONE }) { noActionsTextLambda() }
                    IconButton(onClick = { send() }, modifier = Modifier.semantics { contentDescription = retry }) { refreshIconLambda() }
                }
                PillResult.UNAVAILABLE -> {
                    Text(
                        stringResource(R.string.diy_genai_unavailable),
                        modifier = Modifier.weight(1f).clickable { result = PillResult.NONE }.padding(vertical = 14.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    IconButton(onClick = { send() }, modifier = Modifier.semantics { contentDescription = retry }) { refreshIconLambda() }
                }
                PillResult.NONE -> {
                    BasicTextField(
                        value = prompt,
                        onValueChange = { prompt = it },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onPrimary),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.onPrimary),
                        modifier = Modifier.weight(1f).padding(vertical = 14.dp),
                        decorationBox = { inner ->
                            if (prompt.isEmpty()) describePlaceholderLambda()
                            inner()
                        }
                    )
                    if (isThinking) {
                        CircularProgressIndicator(Modifier.size(20.dp).padding(2.dp), color = MaterialTheme.colorScheme.onPrimary)
                    } else {
                        IconButton(
                            onClick = { send() },
                            modifier = Modifier.background(MaterialTheme.colorScheme.onPrimary, CircleShape).size(36.dp)
                                .semantics { contentDescription = sendLabel }
                        ) { checkIconLambda() }
                    }
                }
            }
        }
    }
}
