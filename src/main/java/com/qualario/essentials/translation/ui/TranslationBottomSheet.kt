/*
 * Shows a bottom sheet for editing one string key's translation into a single target locale. It
 * chooses that locale once, reads every locale's text for the key through StringLoader, and seeds
 * an editable field with whatever TranslationManager returns for the current text. Each change to
 * the field is checked against the English text by TranslationValidator. The result drives the
 * placeholder chips, the warning card and the save behaviour. Saving either records an edit or
 * removes the stored one through TranslationManager, then dismisses the sheet (not for crash risk).
 */
package com.qualario.essentials.translation.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.translation.StringLoader
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.translation.TranslationValidator
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil

/**
 * Stateless from the caller's side: all editing state lives inside this composable, and the caller
 * only learns of completion through onDismissRequest, which both Cancel and Save invoke.
 */
@Composable
fun TranslationBottomSheet(
    stringKey: String,
    initialTargetLocale: String? = null,
    onDismissRequest: () -> Unit
) {
    // The context supplies the device locale, string resources and toasts, and is passed to
    // StringLoader.
    val context = LocalContext.current
    // The host view is only used as the target for haptic feedback on chip and button taps.
    val view = LocalView.current

    // Computed once with no remember keys, so a later change to initialTargetLocale is ignored.
    // For example, a device language of "fr" gives "fr" whatever is passed in. A device language
    // of "en" with initialTargetLocale null gives "si".
    val targetLocale = remember {
        val systemLocale = context.resources.configuration.locales[0].language
        if (systemLocale != "en" && systemLocale.isNotBlank()) {
            systemLocale
        } else {
            initialTargetLocale ?: "si"
        }
    }
    
    // Re-read only when stringKey changes; the map is looked up by locale code, with "en" used as
    // the reference language.
    val translations = remember(stringKey) { StringLoader.getTranslationsForKey(context, stringKey) }
    // A locale missing from the map turns into an empty string here, so the rest of the sheet
    // never handles null text.
    val englishText = translations["en"] ?: ""
    val originalTargetTextValue = translations[targetLocale] ?: ""
    
    // Evaluated on every recomposition, with the unedited target text passed as the third
    // argument. Only its first value matters, because it is used solely to seed the unkeyed text
    // state below.
    val overriddenTargetValue = TranslationManager.getOverriddenText(stringKey, targetLocale, originalTargetTextValue)

    // A TextFieldValue rather than a plain String is stored so the current selection survives for
    // chip insertion. The cursor starts after the last character. The state has no keys, so it is
    // not reset if stringKey changes while the sheet is shown.
    var textValue by remember { 
        mutableStateOf(
            TextFieldValue(
                text = overriddenTargetValue,
                selection = TextRange(overriddenTargetValue.length)
            )
        ) 
    }
    // The plain text is split out so validation and saving depend only on the characters, not on
    // the cursor.
    val targetInputText = textValue.text

    // Live check with TranslationValidator
    val validationResult = remember(englishText, targetInputText) {
        // Keyed on both texts, so moving the cursor or changing the selection does not rerun
        // validation.
        TranslationValidator.validate(englishText, targetInputText)
    }

    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header section
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.translation_sheet_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                Text(
                    text = stringResource(R.string.translation_sheet_key, stringKey),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium
                )
            }
            // The English row shows the key itself when no English text exists, so the reference
            // line is never empty.
            RoundedCardContainer {
                // English Reference
                ListItem(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(MaterialTheme.colorScheme.surfaceBright),
                    headlineContent = {
                        Text(
                            text = englishText.ifBlank { stringKey },
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    },
                    overlineContent = {
                        Text(
                            text = "English",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )

                // Target Input Field
                ListItem(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(MaterialTheme.colorScheme.surfaceBright),
                    headlineContent = {
                        Column(
                            modifier = Modifier.padding(top = 8.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // onValueChange stores the whole value, selection included; the chip
                            // handler below relies on that selection to decide where to insert.
                            OutlinedTextField(
                                value = textValue,
                                onValueChange = { textValue = it },
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                placeholder = { 
                                    Text(stringResource(R.string.translation_input_placeholder, targetLocale.uppercase())) 
                                },
                                singleLine = false,
                                maxLines = 4,
                                shape = MaterialTheme.shapes.large
                            )

                            // Suggested tokens
                            if (validationResult.availablePlaceholders.isNotEmpty()) {
                                // The insertion hint and chip row appear only when the validator
                                // reports at least one placeholder for this string.
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = stringResource(R.string.translation_insert_placeholder),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Chips follow the validator's order. A placeholder listed as
                                    // missing gets a "+ " prefix and primary colours; one already
                                    // present gets "✓ " and muted colours.
                                    validationResult.availablePlaceholders.forEach { placeholder ->
                                        val isMissing = validationResult.missingPlaceholders.contains(placeholder)
                                        // Clicking replaces the selected range with the
                                        // placeholder, or inserts at the cursor when nothing is
                                        // selected. The bounds are clamped to the text length, and
                                        // min/max make a backwards selection work too. Example:
                                        // "Hi there" with selection 3..8 and placeholder "%s"
                                        // becomes "Hi %s" with the cursor at 5. Clicking a
                                        // placeholder that is already present inserts another
                                        // copy.
                                        SuggestionChip(
                                            onClick = {
                                                HapticUtil.performUIHaptic(view)
                                                val currentText = textValue.text
                                                val selection = textValue.selection
                                                
                                                val safeStart = selection.min.coerceIn(0, currentText.length)
                                                val safeEnd = selection.max.coerceIn(0, currentText.length)
                                                
                                                val insertedText = placeholder
                                                val newText = currentText.substring(0, safeStart) + insertedText + currentText.substring(safeEnd)
                                                val newCursor = safeStart + insertedText.length
                                                
                                                textValue = TextFieldValue(
                                                    text = newText,
                                                    selection = TextRange(newCursor)
                                                )
                                            },
                                            label = { 
                                                Text(
                                                    text = (if (isMissing) "+ " else "✓ ") + placeholder,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            },
                                            modifier = Modifier.height(28.dp),
                                            colors = SuggestionChipDefaults.suggestionChipColors(
                                                containerColor = if (isMissing) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                                                labelColor = if (isMissing) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    },
                    overlineContent = {
                        Text(
                            text = stringResource(R.string.translation_target_label, targetLocale.uppercase()),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )
            }
            // Warnings / Errors Container
            if (!validationResult.isValid) {
                // Shown only when validation fails. hasCrashRisk switches the card between error
                // colours and tertiary, warning-only colours, both at half opacity.
                RoundedCardContainer() {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(
                                if (validationResult.hasCrashRisk) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f)
                                else MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.5f)
                            )

                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The icon is decorative and has no content description, because the
                            // title text next to it carries the meaning.
                            Icon(
                                painter = painterResource(
                                    if (validationResult.hasCrashRisk) R.drawable.rounded_release_alert_24 else R.drawable.rounded_info_24
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = if (validationResult.hasCrashRisk) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary
                            )
                            // The title separates a formatting error that risks a crash from a
                            // plain warning; the same flag picks the matching content colour.
                            Text(
                                text = if (validationResult.hasCrashRisk) stringResource(R.string.translation_format_error_title) else stringResource(R.string.translation_format_warning_title),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = if (validationResult.hasCrashRisk) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onTertiaryContainer
                            )
                        }
                        
                        // Every validator warning is listed as a bullet line, with the text
                        // exactly as the validator produced it.
                        validationResult.warnings.forEach { warning ->
                            Text(
                                text = "• $warning",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (validationResult.hasCrashRisk) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onTertiaryContainer
                            )
                        }
                    }
                }
            }

            // Action Buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel leaves any stored edit for this key and locale untouched; only Save adds
                // or removes edits.
                OutlinedButton(
                    onClick = {
                        HapticUtil.performUIHaptic(view)
                        onDismissRequest()
                    },
                    content = { Text(stringResource(R.string.cancel)) }
                )
                // A fixed gap separates the two buttons, and the Row's End arrangement keeps both
                // of them right-aligned.
                Spacer(modifier = Modifier.width(12.dp))
                // Save reads validationResult and targetInputText as they were at the last
                // recomposition. A crash-risk text is not saved: the toast says why.
                Button(
                    onClick = {
                        HapticUtil.performUIHaptic(view)
                        if (validationResult.hasCrashRisk) {
                            // A long toast warns about the formatting risk, and the sheet
                            // stays open with nothing stored.
                            Toast.makeText(context, context.getString(R.string.translation_crash_risk_toast), Toast.LENGTH_LONG).show()
                            return@Button
                        }
                        if (targetInputText.trim() != originalTargetTextValue.trim() && targetInputText.isNotBlank()) {
                            // The comparison ignores surrounding whitespace, but the stored text
                            // keeps it. For example, original "Hello" and input " Hello " compare
                            // equal and take the removal branch, while "Hello!" is stored as a new
                            // edit. Blank input takes the removal branch even when the original
                            // text is not blank.
                            TranslationManager.addEdit(stringKey, targetLocale, originalTargetTextValue, targetInputText)
                            Toast.makeText(context, context.getString(R.string.translation_saved_toast), Toast.LENGTH_SHORT).show()
                        } else {
                            // Unchanged or blank input drops any saved edit.
                            TranslationManager.removeEdit(stringKey, targetLocale)
                        }
                        onDismissRequest()
                    },
                    content = { Text(stringResource(R.string.save)) }
                )
            }
        }
    }
}
