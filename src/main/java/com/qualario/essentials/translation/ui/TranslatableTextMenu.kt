/*
 * The menus behind a long press on a translatable text in translation mode, placed next to that
 * text so they open at it. While expanded, TranslationLongPressMenu shows the text and its key:
 * Translate opens TranslationBottomSheet for that key; View all opens a menu with one entry per
 * text of the same item (TranslationMenuItems: title, then description), each opening the sheet
 * for its own key. The caller owns expanded (its long press sets it); this composable owns the
 * View all menu and the sheet. A title that names no string resource shows no menu.
 */
package com.qualario.essentials.translation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu

/**
 * @param title the long-pressed text: a string resource id or key.
 * @param fullText the text as it is shown.
 * @param description the item's other text, if any, offered by View all after the title.
 */
@Composable
fun TranslatableTextMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    title: Any?,
    fullText: String,
    description: Any? = null,
) {
    val context = LocalContext.current
    val key = remember(title) { TranslationManager.resolveKey(context, title) }
    var showAll by remember { mutableStateOf(false) }
    var sheetKey by remember { mutableStateOf<String?>(null) }

    if (key != null) {
        TranslationLongPressMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            stringKey = key,
            fullText = fullText,
            onTranslateClick = {
                onDismissRequest()
                sheetKey = key
            },
            onViewAllClick = {
                onDismissRequest()
                showAll = true
            }
        )
    }
    SegmentedDropdownMenu(expanded = showAll, onDismissRequest = { showAll = false }) {
        TranslationMenuItems(title = title, description = description) {
            showAll = false
            sheetKey = it
        }
    }
    sheetKey?.let { TranslationBottomSheet(stringKey = it, onDismissRequest = { sheetKey = null }) }
}
