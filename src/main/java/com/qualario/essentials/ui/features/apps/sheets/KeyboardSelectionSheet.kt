/*
 * A bottom sheet listing the keyboards switched on in the system, the current one marked. Picking
 * one closes the sheet with its input method id; dismissing it closes with null.
 */
package com.qualario.essentials.ui.features.apps.sheets

import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet

@Composable
fun KeyboardSelectionSheet(onDismissRequest: (id: String?) -> Unit, currentInputMethodId: String?) {
    val context = LocalContext.current
    val keyboards = remember {
        val imm = context.getSystemService(InputMethodManager::class.java)
        imm?.enabledInputMethodList.orEmpty().map { it.id to it.loadLabel(context.packageManager).toString() }
    }
    EssentialsBottomSheet(onDismissRequest = { onDismissRequest(null) }) {
        Text(
            stringResource(R.string.diy_set_keyboard_title),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(16.dp)
        )
        keyboards.forEach { (id, label) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onDismissRequest(id) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = id == currentInputMethodId, onClick = { onDismissRequest(id) })
                Text(label)
            }
        }
    }
}
