/*
 * The keyboard's settings page: a button to the system's keyboard list (where the keyboard is
 * switched on), haptics, key height and key padding (stored under the keys the input method
 * service reads when it builds its view), and the user dictionary: the words the keyboard has
 * learnt with their counts, each with a delete button, and a button that clears them all.
 */
package com.qualario.essentials.ui.features.input

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.services.EssentialsKeyboardService
import com.qualario.essentials.ui.components.sliders.ConfigSliderItem
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.clearUserDictionary
import com.qualario.essentials.viewmodels.deleteUserWord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun KeyboardSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = viewModel.settingsRepository
    var haptics by remember { mutableStateOf(settings.getBoolean(EssentialsKeyboardService.KEY_HAPTICS, true)) }
    var height by remember { mutableFloatStateOf(settings.getInt(EssentialsKeyboardService.KEY_HEIGHT, 54).toFloat()) }
    var padding by remember { mutableFloatStateOf(settings.getInt(EssentialsKeyboardService.KEY_PADDING, 3).toFloat()) }
    LaunchedEffect(Unit) { viewModel.loadUserDictionaryWords(context) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.keyboard_enable_button)) }
        RoundedCardContainer {
            IconToggleItem(
                title = stringResource(R.string.search_keyboard_haptics_title),
                description = stringResource(R.string.search_keyboard_haptics_desc),
                iconRes = R.drawable.rounded_keyboard_24,
                isChecked = haptics,
                onCheckedChange = {
                    haptics = it
                    settings.putBoolean(EssentialsKeyboardService.KEY_HAPTICS, it)
                }
            )
            ConfigSliderItem(
                title = stringResource(R.string.search_keyboard_height_title),
                value = height,
                onValueChange = { height = it },
                valueRange = 40f..80f,
                increment = 2f,
                valueDisplay = { "${it.toInt()} dp" },
                onValueChangeFinished = { settings.putInt(EssentialsKeyboardService.KEY_HEIGHT, height.toInt()) }
            )
            ConfigSliderItem(
                title = stringResource(R.string.search_keyboard_padding_title),
                value = padding,
                onValueChange = { padding = it },
                valueRange = 0f..8f,
                increment = 1f,
                valueDisplay = { "${it.toInt()} dp" },
                onValueChangeFinished = { settings.putInt(EssentialsKeyboardService.KEY_PADDING, padding.toInt()) }
            )
        }
        Text(
            stringResource(R.string.keyboard_user_dictionary_title),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        val words = viewModel.userDictionaryWords.value
        if (words.isEmpty()) {
            Text(stringResource(R.string.keyboard_user_dictionary_empty), style = MaterialTheme.typography.bodyMedium)
        } else {
            RoundedCardContainer {
                words.entries.sortedByDescending { it.value }.forEach { (word, count) ->
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(word, Modifier.weight(1f))
                        Text(count.toString(), style = MaterialTheme.typography.bodySmall)
                        IconButton(onClick = { scope.launch(Dispatchers.IO) { viewModel.deleteUserWord(context, word) } }) {
                            Icon(
                                painterResource(R.drawable.rounded_delete_24),
                                contentDescription = stringResource(R.string.keyboard_delete_word, word)
                            )
                        }
                    }
                }
            }
            OutlinedButton(
                onClick = { scope.launch(Dispatchers.IO) { clearUserDictionary(context, viewModel) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.keyboard_user_dictionary_clear)) }
        }
    }
}
