/*
 * Builds the translation entries of a segmented dropdown menu from a title, an optional
 * description and a list of option values. TranslationManager.resolveKey turns each value into a
 * key, and each non-null key becomes a menu item whose click passes that key to onSelectKey. Items
 * appear in a fixed order: title, then description, then options. When no key resolves, one inert
 * placeholder item is shown instead.
 */
package com.qualario.essentials.translation.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem

/**
 * Reusable dropdown menu segment group for translation.
 * Shows "Translate Title", "Translate Description", and one item per option that resolves to a key.
 */
@Composable
fun TranslationMenuItems(
    title: Any?,
    description: Any? = null,
    options: List<Any> = emptyList(),
    onSelectKey: (String) -> Unit,
) {
    // The context serves both key resolution and turning Int options into label text.
    val context = LocalContext.current

    // Keys are cached per input value, so resolution reruns only when title or description
    // changes.
    val keyTitle = remember(title) { TranslationManager.resolveKey(context, title) }
    val keyDesc = remember(description) { TranslationManager.resolveKey(context, description) }

    // 1. Translate Title option
    if (keyTitle != null) {
        SegmentedDropdownMenuItem(
            text = {
                Text(
                    stringResource(R.string.translation_menu_translate_title, keyTitle)
                )
            },
            onClick = { onSelectKey(keyTitle) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Language,
                    contentDescription = null,
                    modifier = Modifier.size(SegmentedButtonDefaults.IconSize)
                )
            }
        )
    }

    // 2. Translate Description option
    if (keyDesc != null) {
        SegmentedDropdownMenuItem(
            text = {
                Text(
                    stringResource(R.string.translation_menu_translate_description, keyDesc)
                )
            },
            onClick = { onSelectKey(keyDesc) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Language,
                    contentDescription = null,
                    modifier = Modifier.size(SegmentedButtonDefaults.IconSize)
                )
            }
        )
    }

    // 3. Per-option items, skipping keys already shown above
    options.forEach { opt ->
        val opKey = remember(opt) { TranslationManager.resolveKey(context, opt) }
        // The label is display text only: clicks use opKey, so a fallback label never changes what
        // onSelectKey receives.
        val opLabel = remember(opt) {
            when (opt) {
                is Int -> {
                    // An Int is tried as a string resource id. If getString throws, the number
                    // itself becomes the label, so 42 shows as "42".
                    try {
                        context.getString(opt)
                    } catch (e: Exception) {
                        opt.toString()
                    }
                }
                is String -> opt
                else -> opt.toString()
            }
        }

        // Options are checked for duplicates only against the title and description keys. If the
        // title and an option both resolve to "K", only the title entry appears, but two options
        // sharing a key each get an entry.
        if (opKey != null && opKey != keyTitle && opKey != keyDesc) {
            SegmentedDropdownMenuItem(
                text = {
                    Text(
                        stringResource(R.string.translation_menu_translate_option, opLabel, opKey)
                    )
                },
                onClick = { onSelectKey(opKey) },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.Language,
                        contentDescription = null,
                        modifier = Modifier.size(SegmentedButtonDefaults.IconSize)
                    )
                }
            )
        }
    }

    // If no keys could be resolved, show a placeholder item that does nothing
    val hasAnyKey = keyTitle != null || keyDesc != null || options.any {
        // Options are resolved again here outside remember. An option hidden as a duplicate still
        // counts, but the title or description key is then non-null anyway.
        TranslationManager.resolveKey(context, it) != null
    }
    // The placeholder has no icon and an empty onClick, so choosing it does nothing.
    if (!hasAnyKey) {
        SegmentedDropdownMenuItem(
            text = {
                Text(
                    "No translation found"
                )
            },
            onClick = {}
        )
    }
}
