/*
 * The watermark editor's state: the picked image, the watermark text (the phone's name unless the
 * user edits it) and the image with the watermark drawn on, a white band under the photo with the
 * text in it. Loading and drawing run off the main thread. Save writes the watermarked image as a
 * new JPEG to the shared Pictures/Watermark folder through MediaStore; share saves first when the
 * current image isn't saved yet, then hands its uri to the system share sheet.
 */
package com.qualario.essentials.viewmodels

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.qualario.essentials.utils.AppUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WatermarkViewModel(private val context: Context) : ViewModel() {
    private var source: Uri? = null
    private var original: Bitmap? = null
    private var renderJob: Job? = null

    val watermarkText: MutableState<String> = mutableStateOf("${Build.MANUFACTURER} ${Build.MODEL}".trim())

    /** The image with its watermark, or null before an image is loaded (or when it can't be read). */
    val previewBitmap: MutableState<Bitmap?> = mutableStateOf(null)

    /** Where the current preview was last saved; null once the image or the text changes. */
    val savedUri: MutableState<Uri?> = mutableStateOf(null)

    /** Loads [uri] unless it is the image already loaded. */
    fun loadImage(uri: Uri) {
        if (uri == source) return
        source = uri
        viewModelScope.launch {
            val decoded = withContext(Dispatchers.IO) { AppUtil.decodeSampledBitmapFromUri(context, uri, MAX_SIDE, MAX_SIDE) }
            if (uri != source) return@launch
            original = decoded
            setWatermarkText(watermarkText.value)
        }
    }

    fun setWatermarkText(text: String) {
        watermarkText.value = text
        renderJob?.cancel()
        renderJob = viewModelScope.launch { render() }
    }

    private suspend fun render() {
        val photo = original
        savedUri.value = null
        previewBitmap.value = if (photo == null) null else withContext(Dispatchers.Default) { drawWatermark(photo, watermarkText.value) }
    }

    /** Saves the preview as a new image; [onSaved] gets its uri, or null when it couldn't be written. */
    fun save(onSaved: (Uri?) -> Unit = {}) {
        val bitmap = previewBitmap.value ?: return onSaved(null)
        viewModelScope.launch {
            val uri = withContext(Dispatchers.IO) { runCatching { write(bitmap) }.getOrNull() }
            savedUri.value = uri
            onSaved(uri)
        }
    }

    /** Opens the share sheet for the saved image, saving it first when needed. */
    fun share(activityContext: Context) {
        val send = { uri: Uri ->
            val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activityContext.startActivity(Intent.createChooser(intent, null))
        }
        savedUri.value?.let(send) ?: save { uri -> uri?.let(send) }
    }

    private fun write(bitmap: Bitmap): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Watermark_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Watermark")
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: return null
        return uri
    }

    companion object {
        private const val MAX_SIDE = 4096

        fun provideFactory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WatermarkViewModel(context.applicationContext) as T
        }

        /** [photo] above a white band, a tenth of its width high, holding [text] at the left. */
        private fun drawWatermark(photo: Bitmap, text: String): Bitmap {
            val band = photo.width / 10
            val result = Bitmap.createBitmap(photo.width, photo.height + band, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(photo, 0f, 0f, null)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = band * 0.4f }
            canvas.drawText(text, band * 0.4f, photo.height + band * 0.62f, paint)
            return result
        }
    }
}
