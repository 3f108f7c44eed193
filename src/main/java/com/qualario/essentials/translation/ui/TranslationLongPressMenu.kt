/*
 * Shows a long-press menu for one translatable string: a disabled header with the string's text
 * and its key, then translate, view-all and dismiss actions. The function keeps no state of its
 * own, so the caller owns visibility through expanded. Each action item only calls the callback it
 * was given, and the menu never sets expanded itself.
 */
package com.qualario.essentials.translation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem

/**
 * The menu wrapper receives expanded, modifier and offset unchanged, and offset defaults to no
 * shift.
 */
@Composable
fun TranslationLongPressMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    stringKey: String,
    fullText: String,
    onTranslateClick: () -> Unit,
    onViewAllClick: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp)
) {
    SegmentedDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset
    ) {
        // The header has an empty onClick and enabled set to false, so it only shows the string
        // and cannot start an action.
        SegmentedDropdownMenuItem(
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // fullText is cut to two lines with an ellipsis, so a long paragraph shows
                    // only its first two lines followed by an ellipsis.
                    Text(
                        text = fullText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The key is put into the translation_sheet_key format string and limited to
                    // one line. It is drawn in the primary colour so it stands apart from the text
                    // above.
                    Text(
                        text = stringResource(R.string.translation_sheet_key, stringKey),
                        color = MaterialTheme.colorScheme.primary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            },
            onClick = {}, // Non-interactive header
            enabled = false
        )
        // Tapping this only calls onTranslateClick, so if the menu should close, that callback
        // must also set expanded to false.
        SegmentedDropdownMenuItem(
            text = { Text(stringResource(R.string.item_key_translate_text)) },
            onClick = onTranslateClick,
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.rounded_translate_24),
                    contentDescription = null
                )
            },
        )
        // As with translate, onViewAllClick is responsible for closing the menu if it should
        // close.
        SegmentedDropdownMenuItem(
            text = { Text(stringResource(R.string.item_key_view_string_in_menu)) },
            onClick = onViewAllClick,
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.rounded_list_24),
                    contentDescription = null
                )
            },
        )
        // This item calls onDismissRequest, the same callback passed to the menu wrapper, and its
        // icons have no content description because the text label names the action.
        SegmentedDropdownMenuItem(
            text = { Text(stringResource(R.string.item_key_dismiss_menu)) },
            onClick = onDismissRequest,
            leadingIcon = {
                Icon(
                    painter = painterResource(R.drawable.rounded_close_24),
                    contentDescription = null
                )
            },
        )
    }
}
