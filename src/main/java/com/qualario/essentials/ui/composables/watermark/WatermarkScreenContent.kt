/*
 * The watermark editor: the picked image with its watermark, a button to pick another image, one
 * to edit the watermark's text, and save and share. Without an image it shows only the pick
 * button. While shown it asks the window for HDR colour, which ActivityColorModeDisposable
 * resets when it leaves. The file has its own name because the Compose compiler's singletons of a WatermarkScreen.kt would
 * clash with the hand-written `ComposableSingletons$WatermarkScreenKt`, whose slots this uses.
 */
package com.qualario.essentials.ui.composables.watermark

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.viewmodels.WatermarkViewModel

/**
 * The local editing flag only opens and closes the dialog; the watermark text and the previewed
 * bitmap both come from the view model, so the screen keeps no copy of them.
 */
@Composable
fun WatermarkScreen(
    initialUri: Uri?,
    onImageSelected: () -> Unit,
    onBack: () -> Unit,
    viewModel: WatermarkViewModel
) {
    val context = LocalContext.current
    val slots = `ComposableSingletons$WatermarkScreenKt`
    var editing by remember { mutableStateOf(false) }
    // The top bar action, the share button and the body all test this one value, so within one
    // composition they switch between the two layouts together.
    val preview = viewModel.previewBitmap.value

    // Keyed on initialUri, so each distinct uri is loaded once rather than on every recomposition;
    // a null uri loads nothing and leaves only the pick button.
    LaunchedEffect(initialUri) { initialUri?.let(viewModel::loadImage) }
    // Keyed on context, so a new context sets the colour mode again on its own window; when the
    // context is not an Activity no mode is set and null is handed on.
    DisposableEffect(context) {
        val activity = context as? Activity
        activity?.window?.colorMode = ActivityInfo.COLOR_MODE_HDR
        ActivityColorModeDisposable(activity)
    }

    Scaffold(
        topBar = {
            ReusableTopAppBar(
                title = stringResource(R.string.feat_watermark_title),
                showBackButton = true,
                onBackClick = onBack,
                scrollBehavior = null,
                actions = {
                    if (preview != null) IconButton(onClick = { editing = true }, content = slots.editIcon)
                }
            )
        },
        floatingActionButton = {
            if (preview != null) {
                ExtendedFloatingActionButton(
                    text = slots.shareText,
                    icon = slots.shareIcon,
                    onClick = { viewModel.share(context) }
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (preview == null) {
                // weight(1f) gives the box the column's remaining height, so the lone pick button
                // is centred in the free space.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Button(onClick = onImageSelected, content = slots.pickImageButtonContent)
                }
            } else {
                // Fit keeps the whole watermarked bitmap visible at its aspect ratio, and
                // weight(1f) gives it the height above the button row; the current watermark text
                // serves as its description.
                Image(
                    bitmap = preview.asImageBitmap(),
                    contentDescription = viewModel.watermarkText.value,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onImageSelected, content = slots.pickImageIcon)
                    // save reports through its callback: a non-null uri means the image was
                    // stored, null means it failed, and either way a short toast follows.
                    Button(onClick = {
                        viewModel.save { uri ->
                            val message = if (uri != null) R.string.watermark_saved else R.string.watermark_save_failed
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    }, content = slots.saveButtonContent)
                }
            }
        }
    }

    // Placed after the Scaffold rather than inside it, so the dialog is composed over the whole
    // screen.
    if (editing) {
        // Remembered inside the if, so a fresh draft is seeded from the current text each time the
        // dialog opens. A dismiss by outside tap or back drops the draft, and only the confirm
        // button writes it, even when it is unchanged or empty.
        var draft by remember { mutableStateOf(viewModel.watermarkText.value) }
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text(stringResource(R.string.watermark_edit_text)) },
            text = { OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.setWatermarkText(draft)
                    editing = false
                }, content = { Text(stringResource(R.string.action_save)) })
            }
        )
    }
}
