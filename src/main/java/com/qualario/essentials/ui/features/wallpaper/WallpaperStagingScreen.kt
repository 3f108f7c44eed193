/*
 * Holds shared Compose UI pieces for the wallpaper staging screen as top-level lambda values. The
 * loading and error placeholders fit the state slots of Coil's SubcomposeAsyncImage, and the other
 * values fill button, icon and title slots. Because each value is created once at file level,
 * every caller gets the same lambda instance on every recomposition.
 */
package com.qualario.essentials.ui.features.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.qualario.essentials.R

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
/**
 * Fills the whole image slot with the surfaceContainer colour, so the area keeps its size and
 * backdrop while the image loads; the Loading state argument is not read.
 */
@Stable
internal val loadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
    {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainer),
            contentAlignment = Alignment.Center
        ) {
            // A fixed 36.dp indicator stays centred by the parent Box whatever size the image slot
            // has.
            LoadingIndicator(modifier = Modifier.size(36.dp))
        }
    }

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
/**
 * Uses the same box and background as loadingPlaceholder, so a failed load swaps only the centre
 * content; the Error state is ignored and a generic wallpaper icon is always shown.
 */
@Stable
internal val errorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
    {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainer),
            contentAlignment = Alignment.Center
        ) {
            // The description is null because this icon only decorates the empty slot.
            Icon(
                painter = painterResource(R.drawable.rounded_wallpaper_24),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
/**
 * Takes RowScope so it can be passed directly as button content; it shows the same string resource
 * as setApiKeyTitle.
 */
@Stable
internal val setApiKeyButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.wallpaper_staging_set_api_key))
}

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
/**
 * Has no receiver, so it fits plain icon slots; the error tint and the content description matter
 * because the icon has no text beside it.
 */
@Stable
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.rounded_delete_24),
        contentDescription = stringResource(R.string.wallpaper_staging_clear),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
/**
 * Lays out the bold label, a 6.dp gap, then an arrow; the arrow has no description because the
 * text already labels the button.
 */
@Stable
internal val nextButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.wallpaper_staging_next),
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Icon(
        painter = painterResource(R.drawable.rounded_arrow_forward_24),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
@Stable
internal val saveButtonContent: @Composable RowScope.() -> Unit = { Text("Save") }

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
@Stable
internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class
)
@Stable
internal val setApiKeyTitle: @Composable () -> Unit = { Text(stringResource(R.string.wallpaper_staging_set_api_key)) }

/**
 * Has no receiver, so it fits plain composable slots such as a field label.
 */
@Stable
internal val apiKeyHintLabel: @Composable () -> Unit = { Text(stringResource(R.string.wallpaper_staging_api_key_hint)) }
