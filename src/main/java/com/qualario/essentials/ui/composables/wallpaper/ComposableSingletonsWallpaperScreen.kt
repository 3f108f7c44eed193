/*
 * Holds reusable pieces of composable content for a wallpaper screen, each stored as a top-level
 * lambda value so callers can pass the same instance into a slot instead of writing it inline. The
 * loading and error blocks plug into Coil's subcomposing image loader and receive its
 * AsyncImagePainter states. The row-scoped blocks fill button labels, and the column-scoped blocks
 * fill card bodies. None of them reads any state beyond the theme and resources, so they can be
 * shared freely and need no call order. The file-wide opt-in is required because LoadingIndicator
 * is part of the expressive Material 3 API.
 */
@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package com.qualario.essentials.ui.composables.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.qualario.essentials.R

/**
 * Shown while Coil is still fetching. The surfaceContainer fill covers the whole slot and matches
 * the error block's background, so the image area keeps the same look when loading fails.
 */
internal val loadingImageLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center
    ) {
        // Without a size modifier this LoadingIndicator uses its default size, unlike
        // cardContentLambda, which fixes it at 36dp.
        LoadingIndicator()
    }
}

/**
 * Replaces the image when loading fails. The Error state parameter is never read, so every kind of
 * failure shows the same icon.
 */
internal val errorImageLambda: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center
    ) {
        // The null contentDescription means screen readers skip the icon. The onSurfaceVariant
        // tint keeps it readable against the surfaceContainer fill.
        androidx.compose.material3.Icon(
            painter = painterResource(R.drawable.rounded_draw_24),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * A card body that only shows a centered 36dp spinner, for cards whose real content is not ready
 * yet.
 */
internal val cardContentLambda: @Composable ColumnScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        LoadingIndicator(modifier = Modifier.size(36.dp))
    }
}

// Empty scrollable content so the pull-to-refresh gesture is detected
internal val pullToRefreshLambda: @Composable BoxScope.() -> Unit = {
    Box(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    )
}

/**
 * This label is a literal rather than a string resource, so it stays in English whatever the
 * locale. The same is true of the lock screen, photo and collection labels below.
 */
internal val homeScreenLabelLambda: @Composable RowScope.() -> Unit = {
    Text("Home Screen")
}

internal val lockScreenLabelLambda: @Composable RowScope.() -> Unit = {
    Text("Lock Screen")
}

/**
 * The 18dp icon and 8dp spacer before the text give the same icon-to-label layout as
 * stagingTitleLambda.
 */
internal val clearVideosButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(R.drawable.rounded_delete_24),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.label_clear_custom_videos))
}

/**
 * The larger 22dp icon and bold titleMedium text give the apply button more visual weight than the
 * other labelled buttons.
 */
internal val applyButtonLambda: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        painter = painterResource(R.drawable.rounded_open_in_new_24),
        contentDescription = null,
        modifier = Modifier.size(22.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.label_wallpaper_apply), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
}

internal val viewPhotoLambda: @Composable RowScope.() -> Unit = {
    Text("View Photo")
}

internal val viewCollectionLambda: @Composable RowScope.() -> Unit = {
    Text("View Jordan's Collection")
}

internal val stagingTitleLambda: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(
        painter = painterResource(R.drawable.rounded_wallpaper_24),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.feat_wallpaper_staging_title))
}

/**
 * spacedBy(12.dp) sets the gap between the heading and the steps. The steps share one Text, joined
 * with newlines, so they wrap together as a single block.
 */
internal val howToUseLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceBright, MaterialTheme.shapes.extraSmall)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "How to use",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
        Text(
            text = "1. Choose one of our high quality default loops or add a custom video from your gallery.\n" +
                "2. Adjust when the video should play (on Unlock or when Screen On) using the options arrow.\n" +
                "3. Click Apply to set it via the system picker.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * This block has no RowScope receiver, so it fits slots typed as a plain composable lambda, as
 * deleteIconLambda does too.
 */
internal val removeLambda: @Composable () -> Unit = {
    Text(stringResource(R.string.action_remove))
}

internal val deleteIconLambda: @Composable () -> Unit = {
    androidx.compose.material3.Icon(painter = painterResource(R.drawable.rounded_delete_24), contentDescription = null)
}
