/*
 * Shows a bottom sheet where the user scans a QR code or types a code string, then hands the
 * parsed result to another app through an intent built by WatchEsimHandoff. Two pieces of local
 * Compose state drive everything: the raw text and an optional error string resource. scan()
 * writes both from the scanner result, typing replaces the text and clears the error, and submit()
 * parses again, picks an error or launches the intent and closes the sheet. segmentShape rounds
 * stacked cards so each group reads as one block, and a fixed three-step instruction list follows
 * the input controls.
 */
package com.qualario.essentials.ui.features.watch

import android.content.ActivityNotFoundException
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.qualario.essentials.R
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.utils.WatchEsimHandoff

@Composable
fun WatchEsimInstallSheet(onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // Raw text shared by the scanner callback, the text field and submit(). It is kept even when
    // it fails to parse, so the user can see and edit it.
    var input by remember { mutableStateOf("") }
    // Null means no error. Otherwise it holds a string resource id, shown as supporting text, and
    // it also puts the field into its error state.
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // remember has no key, so this check runs only once, when the sheet first enters composition.
    // If the result changes while the sheet stays open, the continue button does not react.
    val companionAvailable = remember { WatchEsimHandoff.isCompanionAvailable(context) }

    // Local function, so the scanner callbacks can write input and errorRes directly.
    fun scan() {
        HapticUtil.performUIHaptic(view)
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        // startScan is asynchronous, so the listeners run later and only change state. A null
        // rawValue becomes an empty string.
        GmsBarcodeScanning.getClient(context, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue.orEmpty()
                input = raw
                // parse decides only whether an error is shown. For example, a scanned QR whose
                // text parse rejects still fills the field, with the invalid-code message under
                // it.
                errorRes = if (WatchEsimHandoff.parse(raw) == null) R.string.watch_esim_error_invalid else null
            }
            .addOnFailureListener {
                // On scanner failure input and errorRes stay as they were, so any earlier text
                // survives.
                Toast.makeText(context, R.string.watch_esim_scan_unavailable, Toast.LENGTH_SHORT).show()
            }
    }

    // Parses again rather than trusting the scan result, because the text may have been edited
    // since.
    fun submit(raw: String) {
        val code = WatchEsimHandoff.parse(raw)
        // The null case comes first so that code is non-null when needsConfirmationCode is read. A
        // code that parses but needs a confirmation code is still rejected here.
        errorRes = when {
            code == null -> R.string.watch_esim_error_invalid
            code.needsConfirmationCode -> R.string.watch_esim_error_confirmation
            else -> null
        }
        // errorRes is non-null whenever code is null. The separate null test lets the compiler
        // treat code as non-null in createIntent, since a delegated var cannot be smart-cast.
        if (code == null || errorRes != null) return
        try {
            // The text is cleared and the sheet dismissed only if startActivity returns without
            // throwing. A failed launch leaves both in place.
            context.startActivity(WatchEsimHandoff.createIntent(code))
            input = ""
            onDismissRequest()
        } catch (e: ActivityNotFoundException) {
            errorRes = R.string.watch_esim_error_companion_missing
        } catch (e: SecurityException) {
            errorRes = R.string.watch_esim_error_companion_missing
        }
    }

    // Dismissing the sheet from outside calls the caller's callback directly, without clearing
    // input. Since the state is remembered here, it is lost anyway once the sheet leaves
    // composition.
    EssentialsBottomSheet(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.watch_esim_sheet_title),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            RoundedCardContainer {
                // First of three segments, so its top corners are large.
                Button(
                    shape = segmentShape(0, 3),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp),
                    onClick = ::scan,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Icon(Icons.Rounded.PhotoCamera, contentDescription = null)
                    Text(text = stringResource(R.string.watch_esim_scan), style = MaterialTheme.typography.labelLarge)
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(segmentShape(1, 3))
                        .background(MaterialTheme.colorScheme.surfaceBright)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Editing clears any error right away, so a message from an earlier scan or
                    // submit never sticks to new text.
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = input,
                        onValueChange = {
                            input = it
                            errorRes = null
                        },
                        label = { Text(text = stringResource(R.string.watch_esim_input_label)) },
                        singleLine = true,
                        isError = errorRes != null,
                        placeholder = { Text(text = stringResource(R.string.watch_esim_input_placeholder)) },
                        supportingText = errorRes?.let { { Text(text = stringResource(it)) } }
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(segmentShape(2, 3))
                        .background(MaterialTheme.colorScheme.surfaceBright)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Enabled only when the text is non-blank and the companion check passed.
                    // submit() therefore never runs with blank text, but it still has to handle
                    // text that will not parse.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = MaterialTheme.shapes.extraLarge,
                        enabled = input.isNotBlank() && companionAvailable,
                        onClick = {
                            HapticUtil.performUIHaptic(view)
                            submit(input)
                        }
                    ) {
                        Icon(Icons.Rounded.Check, contentDescription = null)
                        Text(
                            text = stringResource(R.string.watch_esim_continue),
                        )
                    }
                    // Shown whenever the one-time companion check failed. It explains why the
                    // continue button stays disabled, independent of errorRes.
                    if (!companionAvailable) {
                        Text(
                            text = stringResource(R.string.watch_esim_error_companion_missing),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            Text(
                text = stringResource(R.string.watch_esim_instructions_title),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // Static instructions with no state. Their three segments use the same corner scheme
            // as the input group above.
            RoundedCardContainer {
                // The clip and the list item's containerColor both use surfaceBright, so the
                // rounded shape shows with no differing colour at its corners.
                ListItem(
                    modifier = Modifier
                        .clip(segmentShape(0, 3))
                        .background(MaterialTheme.colorScheme.surfaceBright),
                    colors = ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceBright,
                    ),
                    leadingContent = {
                        Icon(painter = painterResource(R.drawable.rounded_compare_arrows_24), contentDescription = null)
                    },
                    headlineContent = {
                        Text(
                            text = stringResource(R.string.watch_esim_step_1),
                        )
                    }
                )
                ListItem(
                    modifier = Modifier
                        .clip(segmentShape(1, 3))
                        .background(MaterialTheme.colorScheme.surfaceBright),
                    colors = ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceBright,
                    ),
                    leadingContent = {
                        Icon(painter = painterResource(R.drawable.rounded_remote_gen_24), contentDescription = null)
                    },
                    headlineContent = {
                        Text(
                            text = stringResource(R.string.watch_esim_step_2),
                        )
                    }
                )
                ListItem(
                    modifier = Modifier
                        .clip(segmentShape(2, 3))
                        .background(MaterialTheme.colorScheme.surfaceBright),
                    colors = ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceBright,
                    ),
                    leadingContent = {
                        Icon(painter = painterResource(R.drawable.rounded_download_24), contentDescription = null)
                    },
                    headlineContent = {
                        Text(
                            text = stringResource(R.string.watch_esim_step_3),
                        )
                    }
                )
            }
        }
    }
}

// Large corners on the outer edges of the first and last segment, small corners elsewhere.
private fun segmentShape(
    index: Int,
    count: Int
): RoundedCornerShape {
    // Only index 0 gets large top corners and only index count - 1 gets large bottom corners. With
    // count 3: index 0 gives 24dp top and 4dp bottom, index 1 gives 4dp on all sides, index 2
    // gives 4dp top and 24dp bottom.
    val cornerSmall = 4.dp
    val cornerLarge = 24.dp

    // With count 1, index 0 is both first and last, so all four corners are large. An index
    // outside 0 until count gets only small corners.
    return RoundedCornerShape(
        topStart = if (index == 0) cornerLarge else cornerSmall,
        topEnd = if (index == 0) cornerLarge else cornerSmall,
        bottomEnd = if (index == count - 1) cornerLarge else cornerSmall,
        bottomStart = if (index == count - 1) cornerLarge else cornerSmall
    )
}
