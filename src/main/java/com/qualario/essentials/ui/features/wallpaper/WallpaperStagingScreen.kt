/*
 * The wallpaper staging screen and its shared Compose UI pieces. Without an API key for the
 * wallpaper source it asks for one; with it, it fetches a batch of photos and shows one at a time
 * (Next goes to the following one, fetching again after the last), stages the shown photo as
 * tomorrow's wallpaper, and shows what is staged with a button that clears it. The pieces below
 * are top-level lambda values. The
 * loading and error placeholders fit the state slots of Coil's SubcomposeAsyncImage, and the other
 * values fill button, icon and title slots. Because each value is created once at file level,
 * every caller gets the same lambda instance on every recomposition.
 */
package com.qualario.essentials.ui.features.wallpaper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.data.repository.WallpaperStagingRepository
import com.qualario.essentials.domain.model.WallpaperInfo
import com.qualario.essentials.ui.components.ReusableTopAppBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The settings key of the wallpaper source's API key. */
const val KEY_WALLPAPER_STAGING_API_KEY = "wallpaper_staging_api_key"

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun WallpaperStagingScreen(onBack: () -> Unit, settingsRepository: SettingsRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { WallpaperStagingRepository(settingsRepository) }
    var apiKey by remember { mutableStateOf(settingsRepository.getString(KEY_WALLPAPER_STAGING_API_KEY).orEmpty()) }
    var showKeyDialog by remember { mutableStateOf(false) }
    var candidates by remember { mutableStateOf<List<WallpaperInfo>?>(null) }
    var index by remember { mutableIntStateOf(0) }
    var batch by remember { mutableIntStateOf(0) }
    val isCommitting = remember { mutableStateOf(false) }
    val stagedInfo = remember { mutableStateOf<WallpaperInfo?>(null) }

    LaunchedEffect(Unit) { stagedInfo.value = repository.getStagedWallpaper() }
    LaunchedEffect(apiKey, batch) {
        if (apiKey.isNotBlank()) {
            candidates = null
            candidates = repository.fetchCandidates(apiKey)
            index = 0
        }
    }

    Scaffold(topBar = {
        ReusableTopAppBar(title = stringResource(R.string.feat_wallpaper_staging_title), showBackButton = true, onBackClick = onBack, scrollBehavior = null)
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            stagedInfo.value?.let { staged ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.wallpaper_staging_staged, staged.author), modifier = Modifier.weight(1f))
                    IconButton(onClick = {
                        isCommitting.value = true
                        scope.launch(Dispatchers.Main) { clearStagedWallpaper(repository, context, isCommitting, stagedInfo) }
                    }, enabled = !isCommitting.value, content = clearIcon)
                }
            }
            val photos = candidates
            when {
                apiKey.isBlank() -> Button(onClick = { showKeyDialog = true }, content = setApiKeyButtonContent)
                photos == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LoadingIndicator() }
                photos.isEmpty() -> {
                    Text(stringResource(R.string.wallpaper_staging_no_photos))
                    OutlinedButton(onClick = { showKeyDialog = true }, content = setApiKeyButtonContent)
                }
                else -> {
                    val photo = photos[index]
                    SubcomposeAsyncImage(
                        model = photo.imageUrl,
                        contentDescription = photo.author,
                        loading = loadingPlaceholder,
                        error = errorPlaceholder,
                        modifier = Modifier.fillMaxWidth().height(360.dp)
                    )
                    Text(photo.author, style = MaterialTheme.typography.titleMedium)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { if (index + 1 < photos.size) index++ else batch++ }, content = nextButtonContent)
                        Button(onClick = {
                            isCommitting.value = true
                            scope.launch(Dispatchers.Main) { commitStagedWallpaper(repository, photo, context, isCommitting, stagedInfo) }
                        }, enabled = !isCommitting.value) {
                            Text(stringResource(R.string.wallpaper_staging_stage))
                        }
                    }
                }
            }
        }
    }

    if (showKeyDialog) {
        var draft by remember { mutableStateOf(apiKey) }
        AlertDialog(
            onDismissRequest = { showKeyDialog = false },
            title = setApiKeyTitle,
            text = { OutlinedTextField(value = draft, onValueChange = { draft = it }, label = apiKeyHintLabel, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    settingsRepository.putString(KEY_WALLPAPER_STAGING_API_KEY, draft.trim())
                    apiKey = draft.trim()
                    showKeyDialog = false
                }, content = saveButtonContent)
            },
            dismissButton = { TextButton(onClick = { showKeyDialog = false }, content = cancelButtonContent) }
        )
    }
}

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
