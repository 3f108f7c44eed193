/*
 * Draws a home-screen widget shaped like a Pixel search bar, with a style string read from
 * SettingsRepository choosing the look. provideGlance builds the repository once, and the content
 * lambda reads the style, tap setting and padding each time it composes. It loads the music
 * artwork file off the main thread and builds one full-size, padded, clickable modifier that most
 * styles start from. Each branch of the when then draws its own layout: nothing, a formatted date,
 * a now-playing card, a mirrored widget from WidgetScraperService, or the default search bar. Taps
 * open one of two activities, or run a music callback.
 */
package com.qualario.essentials.services.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.background
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.ui.activities.PixelSearchResultsActivity
import com.qualario.essentials.ui.activities.PixelSearchbarTapActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Glance widget whose whole UI comes from provideGlance; it keeps no fields apart from the size
 * mode.
 */
class PixelSearchbarWidget : GlanceAppWidget() {

    /**
     * Exact makes Glance compose for the real size of each placed widget, so the user padding and
     * the 28dp rounding are laid out against the actual cell rather than a nearest size bucket.
     */
    override val sizeMode = SizeMode.Exact

    /**
     * The repository is created once per call and captured by the content lambda, so every
     * recomposition reads fresh settings from the same instance.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val repository = SettingsRepository(context)

        provideContent {
            // This value is used only as a key of produceState below, so a new revision value
            // relaunches the artwork load even when the style stays "music".
            val update = SearchbarRenderState.revision
            val type = repository.getPixelSearchbarType()
            val tapActionEnabled = repository.getPixelSearchbarTapActionEnabled()
            // Both padding settings are converted to dp here; the shared modifier and the separate
            // modifier in the widget branch apply them the same way.
            val widgetPaddingH = repository.getPixelSearchbarWidgetPaddingH().dp
            val widgetPaddingV = repository.getPixelSearchbarWidgetPaddingV().dp
            
            // Observe music artwork
            val musicBitmapState = produceState<Bitmap?>(initialValue = null, update, type) {
                value = if (type == "music") {
                    // Reading and decoding the file blocks, so it runs on the IO dispatcher and
                    // not on the composition thread.
                    withContext(Dispatchers.IO) {
                        try {
                            val file = File(context.filesDir, "music_artwork.png")
                            // A missing file gives null directly, and decodeFile also returns null
                            // for a file it cannot decode; both cases lead to the text-only card.
                            if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
                        } catch (e: Throwable) {
                            null
                        }
                    }
                } else null
            }

            val musicBitmap = musicBitmapState.value

            // The tap setting picks the activity for the shared modifier: enabled opens
            // PixelSearchbarTapActivity, disabled opens PixelSearchResultsActivity.
            val clickAction = if (tapActionEnabled) {
                actionStartActivity<PixelSearchbarTapActivity>()
            } else {
                actionStartActivity<PixelSearchResultsActivity>()
            }
            
            GlanceTheme {
                // The transparent background leaves only the inner content visible, and the
                // padding insets it from the widget cell. The empty, date, music and default
                // styles build on this modifier; the widget style builds its own.
                val widgetModifier = GlanceModifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .padding(horizontal = widgetPaddingH, vertical = widgetPaddingV)
                    .clickable(clickAction)

                when (type) {
                    "empty" -> {
                        // The blank box still carries the padding and the click action, so an
                        // invisible widget still opens the chosen activity when tapped.
                        Box(modifier = widgetModifier) { }
                    }
                    "date" -> {
                        // The stored pattern goes straight to SimpleDateFormat, so it must be a
                        // valid pattern; the constructor throws IllegalArgumentException for one
                        // it cannot parse.
                        val format = repository.getPixelSearchbarDateFormat()
                        val hasPill = repository.getPixelSearchbarBackgroundPill()
                        // Date() is the time of this composition, so the shown text changes only
                        // when the widget is composed again.
                        val dateText = SimpleDateFormat(format, Locale.getDefault()).format(Date())
                        
                        Box(
                            modifier = widgetModifier,
                            contentAlignment = Alignment.Center
                        ) {
                            // With the pill, the text sits on surfaceVariant and uses
                            // onSurfaceVariant; without it, the text lies on the transparent
                            // background and uses onSurface.
                            if (hasPill) {
                                Box(
                                    modifier = GlanceModifier
                                        .background(GlanceTheme.colors.surfaceVariant)
                                        .cornerRadius(28.dp)
                                        .padding(horizontal = 24.dp, vertical = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = dateText,
                                        style = TextStyle(
                                            color = GlanceTheme.colors.onSurfaceVariant,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = TextAlign.Center,
                                            fontFamily = FontFamily("google_sans_flex_round")
                                        )
                                    )
                                }
                            } else {
                                Text(
                                    text = dateText,
                                    style = TextStyle(
                                        color = GlanceTheme.colors.onSurface,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center,
                                        fontFamily = FontFamily("google_sans_flex_round")
                                    )
                                )
                            }
                        }
                    }
                    "music" -> {
                        // Title and artist come from the repository, while the artwork comes from
                        // the file loaded above, so the text can show before the image does.
                        val trackTitle = repository.getPixelSearchbarMusicTitle()
                        val trackArtist = repository.getPixelSearchbarMusicArtist()

                        // Only when both strings are empty does the card give way to a blank
                        // clickable box; a title or artist alone is enough to show the card.
                        if (trackTitle.isEmpty() && trackArtist.isEmpty()) {
                            Box(modifier = widgetModifier) { }
                        } else {
                            // The card adds rounding, the theme background and a callback click
                            // with no parameters on top of the shared modifier.
                            val musicModifier = widgetModifier
                                .cornerRadius(28.dp)
                                .background(GlanceTheme.colors.background)
                                .clickable(
                                    actionRunCallback<MusicClickActionCallback>(
                                        parameters = actionParametersOf()
                                    )
                                )

                            Box(
                                modifier = musicModifier,
                                contentAlignment = Alignment.Center
                            ) {
                                // Box children stack in the order they are written, so the cropped
                                // artwork is at the bottom, the overlay covers it, and the text
                                // column is drawn on top.
                                if (musicBitmap != null) {
                                    Image(
                                        provider = ImageProvider(musicBitmap),
                                        contentDescription = null,
                                        modifier = GlanceModifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                    // Add a subtle dark overlay to ensure text readability
                                    Box(
                                        modifier = GlanceModifier.fillMaxSize()
                                            .background(Color(0, 0, 0, 120)) // Semi-transparent black
                                    ) { }
                                }

                                Column(
                                    modifier = GlanceModifier.padding(horizontal = 16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Over artwork the title is plain white and the artist light
                                    // gray, because theme colors may not contrast with the image;
                                    // without artwork both follow the theme. maxLines of 1 keeps
                                    // long names to a single line.
                                    Text(
                                        text = trackTitle,
                                        style = TextStyle(
                                            color = if (musicBitmap != null) ColorProvider(Color.White) else GlanceTheme.colors.onSurface,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = TextAlign.Center,
                                            fontFamily = FontFamily("google_sans_flex_round")
                                        ),
                                        maxLines = 1
                                    )
                                    // An empty artist drops the second line, so a title alone is
                                    // centered by itself.
                                    if (trackArtist.isNotEmpty()) {
                                        Text(
                                            text = trackArtist,
                                            style = TextStyle(
                                                color = if (musicBitmap != null) ColorProvider(Color.LightGray) else GlanceTheme.colors.onSurfaceVariant,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Normal,
                                                textAlign = TextAlign.Center,
                                                fontFamily = FontFamily("google_sans_flex_round")
                                            ),
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }
                    "widget" -> {
                        // The mirrored views are read once per composition; null leads to the
                        // placeholder row below.
                        val remoteViews = WidgetScraperService.currentRemoteViews
                        // The custom action is used only when the tap setting is on and at least
                        // one enabled PIXEL_SEARCHBAR automation has a non-empty action list.
                        // DIYRepository.init runs before automations is read.
                        val hasCustomAction = if (tapActionEnabled) {
                            DIYRepository.init(context)
                            val automations = DIYRepository.automations.value
                            automations.any { 
                                it.type == Automation.Type.PIXEL_SEARCHBAR && 
                                it.isEnabled && it.actionList.isNotEmpty() 
                            }
                        } else false

                        // This modifier does not use the shared one, so it has no click handler
                        // unless a custom action exists, and then it always opens
                        // PixelSearchbarTapActivity.
                        val widgetFinalModifier = GlanceModifier
                            .fillMaxSize()
                            .background(Color.Transparent)
                            .padding(horizontal = widgetPaddingH, vertical = widgetPaddingV)
                            .let { 
                                if (hasCustomAction) it.clickable(actionStartActivity<PixelSearchbarTapActivity>())
                                else it
                            }

                        Box(
                            modifier = widgetFinalModifier.cornerRadius(28.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            if (remoteViews != null) {
                                AndroidRemoteViews(
                                    remoteViews = remoteViews,
                                    modifier = GlanceModifier.fillMaxSize()
                                )
                            } else {
                                val providerName = repository.getPixelSearchbarWidgetProvider()
                                // The label is the text after the last dot of the stored provider
                                // name, so "com.example.ClockWidget" gives "ClockWidget". A null
                                // name, or one ending in a dot, gives an empty or null result and
                                // falls back to the generic style string.
                                var displayLabel = providerName?.substringAfterLast(".")?.takeIf { it.isNotEmpty() }
                                    ?: context.getString(R.string.pixel_searchbar_style_widget)
                                
                                // When the scraper reports the provider as unsupported, the label
                                // is placed inside the unsupported message as its format argument.
                                if (WidgetScraperService.isUnsupported()) {
                                    displayLabel = context.getString(R.string.pixel_searchbar_widget_unsupported, displayLabel)
                                }
                                
                                // The placeholder fills the box with a tinted widget icon, an 8dp
                                // gap and the label, centered on both axes.
                                Row(
                                    modifier = GlanceModifier
                                        .fillMaxSize()
                                        .background(GlanceTheme.colors.surfaceVariant)
                                        .cornerRadius(28.dp)
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Image(
                                        provider = ImageProvider(R.drawable.rounded_widgets_24),
                                        contentDescription = null,
                                        modifier = GlanceModifier.size(20.dp),
                                        colorFilter = ColorFilter.tint(GlanceTheme.colors.primary)
                                    )
                                    Spacer(modifier = GlanceModifier.size(8.dp))
                                    Text(
                                        text = displayLabel,
                                        style = TextStyle(
                                            color = GlanceTheme.colors.onSurfaceVariant,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = TextAlign.Center,
                                            fontFamily = FontFamily("google_sans_flex_round")
                                        )
                                    )
                                }
                            }
                        }
                    }
                    else -> { // Default search bar style
                        // The default bar puts its rounding and surfaceVariant fill inside the
                        // shared padding, so the user padding stays transparent around the pill.
                        Row(
                            modifier = widgetModifier
                                .cornerRadius(28.dp)
                                .background(GlanceTheme.colors.surfaceVariant)
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                provider = ImageProvider(R.drawable.rounded_search_24),
                                contentDescription = null,
                                modifier = GlanceModifier.size(24.dp),
                                colorFilter = ColorFilter.tint(GlanceTheme.colors.primary)
                            )

                            Spacer(modifier = GlanceModifier.size(12.dp))

                            Text(
                                text = context.getString(R.string.pixel_searchbar_placeholder),
                                modifier = GlanceModifier.defaultWeight(),
                                style = TextStyle(
                                    color = GlanceTheme.colors.onSurfaceVariant,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = FontFamily("google_sans_flex_round")
                                )
                            )
                            
                            // The trailing icon uses onSurfaceVariant and is 2dp smaller than the
                            // leading search icon, which is tinted with primary.
                            Image(
                                provider = ImageProvider(R.drawable.rounded_image_search_24),
                                contentDescription = null,
                                modifier = GlanceModifier.size(22.dp),
                                colorFilter = ColorFilter.tint(GlanceTheme.colors.onSurfaceVariant)
                            )
                        }
                    }
                }
            }
        }
    }
}
