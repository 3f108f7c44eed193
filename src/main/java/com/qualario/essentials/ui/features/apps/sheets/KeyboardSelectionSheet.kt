/*
 * Picks the keyboard a "set keyboard" action switches to, from the input methods the user has
 * enabled. Choosing one closes the sheet with its id; dismissing it closes with the id it opened
 * with, so the action keeps its keyboard.
 */
package com.qualario.essentials.ui.features.apps.sheets

import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet

@Composable
fun KeyboardSelectionSheet(
    onDismissRequest: (id: String?) -> Unit,
    currentInputMethodId: String?
) {
    val context = LocalContext.current
    val keyboards = remember {
        context.getSystemService(InputMethodManager::class.java)?.enabledInputMethodList.orEmpty()
    }
    EssentialsBottomSheet(onDismissRequest = { onDismissRequest(currentInputMethodId) }) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.diy_set_keyboard_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            if (keyboards.isEmpty()) Text(stringResource(R.string.diy_keyboard_none))
            RoundedCardContainer {
                keyboards.forEach { info ->
                    IconToggleItem(
                        title = info.loadLabel(context.packageManager).toString(),
                        iconRes = R.drawable.rounded_keyboard_24,
                        isChecked = info.id == currentInputMethodId,
                        onCheckedChange = { onDismissRequest(info.id) },
                        onClick = { onDismissRequest(info.id) }
                    )
                }
            }
        }
    }
}
