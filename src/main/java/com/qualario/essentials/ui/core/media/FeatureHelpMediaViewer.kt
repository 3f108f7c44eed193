/*
 * Shows a feature's help image or looping muted video in a rounded 3:4 card, and opens it full
 * screen on tap, where a pinch zooms and pans (handleMediaGestures) and a far enough drag at rest
 * size closes it; a tap on a video pauses or resumes it. A
 * repository lookup keyed by the feature id fills the media state. For videos, one ExoPlayer and
 * one PlayerView are built per URL and shared by the card and the dialog, so playback carries on
 * when the view moves from one to the other. The card only hosts the PlayerView while the dialog
 * is closed, because an Android view can have just one parent. The card stays hidden until media
 * is found and, for videos, until the player first reports ready.
 */
package com.qualario.essentials.ui.core.media

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.qualario.essentials.data.repository.FeatureHelpMedia
import com.qualario.essentials.data.repository.HelpMediaRepository
import com.qualario.essentials.domain.model.Feature
import com.qualario.essentials.utils.HapticUtil
import com.qualario.essentials.viewmodels.MainViewModel
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleMediaGestures(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    coroutineScope: CoroutineScope,
    onDismissRequest: () -> Unit,
    exoPlayer: ExoPlayer?,
    media: FeatureHelpMedia?,
    dialogView: View?,
    bgAlphaAnim: Animatable<Float, AnimationVector1D>
) {
    // Ignoring earlier consumption lets the gesture start even when a child already consumed the
    // down event.
    awaitFirstDown(requireUnconsumed = false)

    var multiTouchEncountered = false
    var totalDragX = 0f
    var totalDragY = 0f
    var verticalDragActive = false

    var event = awaitPointerEvent()

    while (true) {
        val activePointers = event.changes.count { it.pressed }

        if (activePointers >= 2) {
            multiTouchEncountered = true

            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid(useCurrent = true)

            val oldScale = scaleAnim.value
            // Scale stays within 1 to 6, so a pinch can never shrink the media below its resting
            // size.
            val newScale = (oldScale * zoom).coerceIn(1f, 6f)

            val center = Offset(size.width / 2f, size.height / 2f)
            val centroidDelta = centroid - center
            // This keeps the point under the fingers fixed. Going from scale 2 to 4 gives a factor
            // of minus one, so a centroid 100px right of center adds -100px to x.
            val centroidAdj = centroidDelta * (1f - newScale / oldScale)
            val newOffset = offsetAnim.value + pan + centroidAdj

            // The call to launch returns at once, so the loop never waits for an animation before
            // reading the next event.
            coroutineScope.launch {
                resetZoom(scaleAnim, newScale, offsetAnim, newOffset, bgAlphaAnim)
            }

            event.changes.forEach { it.consume() }
        } else if (multiTouchEncountered || scaleAnim.value > 1.05f) {
            val pan = event.calculatePan()
            if (pan != Offset.Zero) {
                coroutineScope.launch {
                    panOffset(offsetAnim, pan)
                }
            }
            event.changes.forEach { it.consume() }
        } else {
            val pan = event.calculatePan()
            totalDragY += pan.y
            totalDragX += pan.x

            // Accumulated movement past 8px on either axis arms the drag, and it stays armed until
            // release.
            if (abs(totalDragY) > 8f || abs(totalDragX) > 8f) {
                verticalDragActive = true
            }

            if (verticalDragActive) {
                val newY = offsetAnim.value.y + pan.y
                // Horizontal movement is damped to 40% so the drag reads as mostly vertical.
                val newX = offsetAnim.value.x + pan.x * 0.4f
                val yFraction = (abs(newY) / (size.height * 0.45f)).coerceIn(0f, 1f)
                // Dragging 22.5% of the height gives a yFraction of 0.5 and an alpha of 0.575.
                // Alpha never drops below 0.15.
                val newAlpha = 1f - 0.85f * yFraction
                coroutineScope.launch {
                    resetDrag(offsetAnim, newX, newY, bgAlphaAnim, newAlpha)
                }
                event.changes.forEach { it.consume() }
            }
        }

        // The loop ends only when no pointer is pressed.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }

    // Gesture end
    if (scaleAnim.value > 1.01f) {
        coroutineScope.animateZoomAndOffset(scaleAnim, offsetAnim)
    } else if (multiTouchEncountered) {
        coroutineScope.launch {
            launch { bgAlphaAnim.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 400f)) }
            launch { scaleAnim.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 400f)) }
            launch { offsetAnim.animateTo(Offset.Zero, spring(dampingRatio = 0.8f, stiffness = 400f)) }
        }
    } else if (verticalDragActive) {
        // On a 1000px-tall area the media must be more than 150px off center to dismiss.
        val threshold = size.height * 0.15f
        if (abs(offsetAnim.value.y) > threshold) {
            onDismissRequest()
        } else {
            coroutineScope.launch {
                launch { bgAlphaAnim.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 400f)) }
                launch { offsetAnim.animateTo(Offset.Zero, spring(dampingRatio = 0.8f, stiffness = 400f)) }
            }
        }
    } else {
        // A tap without drag or zoom toggles play and pause, but only for video media with a
        // player.
        if (exoPlayer != null && media?.type.equals("video", ignoreCase = true)) {
            dialogView?.let(HapticUtil::performUIHaptic)
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        }
    }
}

/**
 * A composable that displays a "How to use" image or video for a specific feature.
 * It fetches the media from [HelpMediaRepository] and shows images with Coil and videos with ExoPlayer.
 * If online help media is disabled or the media is missing, the component hides itself.
 *
 * @param feature The feature for which the help media should be displayed.
 * @param viewModel The MainViewModel used to check if online help media is enabled.
 * @param modifier A [Modifier] to apply to the component's root container.
 */
@Composable
fun FeatureHelpMediaViewer(
    feature: Feature,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    // When online help media is disabled, nothing below is composed, so no lookup runs and no
    // player is built.
    if (!viewModel.isOnlineHelpMediaEnabled().value) return

    val context = LocalContext.current

    val helpMediaRepo = remember { HelpMediaRepository.getInstance(context) }
    // Keyed on the feature id, so switching features starts again from null instead of briefly
    // showing the previous feature's media.
    val mediaItem = remember(feature.id) { androidx.compose.runtime.mutableStateOf<FeatureHelpMedia?>(null) }
    val hasCheckedMedia = remember(feature.id) { androidx.compose.runtime.mutableStateOf(false) }
    val isFullScreenOpen = remember { androidx.compose.runtime.mutableStateOf(false) }

    // Restarts whenever the feature id changes, cancelling any lookup still running; a null result
    // leaves the card hidden.
    androidx.compose.runtime.LaunchedEffect(feature.id) {
        hasCheckedMedia.value = false
        mediaItem.value = helpMediaRepo.getHelpMediaForFeature(feature.id)
        hasCheckedMedia.value = true
    }

    val media = mediaItem.value
    val videoUrl = media?.url
    
    // Create and hold the player in the parent scope so it doesn't re-initialize when opening the dialog
    val exoPlayer = remember(videoUrl) {
        // A player is built only when the URL is non-null and the type equals "video" in any
        // letter case; every other type is treated as an image and gets null here.
        if (videoUrl != null && media?.type.equals("video", ignoreCase = true)) {
            ExoPlayer.Builder(context).build().apply {
                // Loops forever, muted, and starts on its own once prepare() has buffered enough.
                repeatMode = Player.REPEAT_MODE_ALL
                volume = 0f
                setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
                prepare()
                playWhenReady = true
            }
        } else null
    }

    // PlayerDisposable stops and releases the player when the key changes or the composable leaves
    // composition, so a new video URL releases the old player before its replacement is used.
    androidx.compose.runtime.DisposableEffect(exoPlayer) { PlayerDisposable(exoPlayer) }

    // Keyed on the feature, not the player; it turns true on the first STATE_READY, and nothing
    // here sets it back to false.
    val isMediaReady = remember(feature.id) { androidx.compose.runtime.mutableStateOf(false) }
    // Seeded from the player's current state, then kept current by the listener below; the dialog
    // reads it to show its not-playing label.
    val isPlaying = remember(exoPlayer) { androidx.compose.runtime.mutableStateOf(exoPlayer?.isPlaying == true) }

    // Runs once per player instance, so each new player gets exactly one listener.
    androidx.compose.runtime.LaunchedEffect(exoPlayer) {
        exoPlayer?.addListener(FeatureHelpPlayerListener(isMediaReady, isPlaying))
    }

    // One view per player, with controls and the buffering spinner turned off, so the card and
    // dialog show bare video.
    val playerView = remember(exoPlayer) {
        if (exoPlayer != null) {
            PlayerView(context).apply {
                useController = false
                player = exoPlayer
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            }
        } else null
    }

    // An image becomes visible as soon as media is non-null; a video stays hidden until
    // isMediaReady is set, so the fade-in never reveals a blank player.
    val isVisible = media != null && (!media.type.equals("video", ignoreCase = true) || isMediaReady.value)

    androidx.compose.animation.AnimatedVisibility(
        visible = isVisible,
        modifier = modifier.fillMaxWidth(),
        enter = androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.fadeOut()
    ) {
        mediaItem.value?.let {
            val view = androidx.compose.ui.platform.LocalView.current
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f) // 3:4 ratio
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.surfaceBright)
                    .clickable(
                        interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                        indication = null
                    ) { 
                        com.qualario.essentials.utils.HapticUtil.performUIHaptic(view)
                        isFullScreenOpen.value = true 
                    },
                contentAlignment = Alignment.Center
            ) {
                if (it.type.equals("video", ignoreCase = true)) {
                    // Drops the card's AndroidView while the dialog is open, so the single
                    // PlayerView is free to be attached inside the dialog.
                    if (playerView != null && !isFullScreenOpen.value) {
                        AndroidView(
                            factory = { playerView.also { pv -> pv.parent?.let { (it as? ViewGroup)?.removeView(pv) } } },
                            modifier = Modifier.fillMaxSize(),
                            update = { pv -> (pv.parent as? ViewGroup)?.let { } }
                        )
                    }
                } else {
                    // Images crossfade in and are cropped to fill the card.
                    SubcomposeAsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(it.url)
                            .crossfade(true)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // Receives the same player and view as the card, so the video keeps its position
            // instead of restarting.
            if (isFullScreenOpen.value) {
                FullScreenMediaDialog(
                    media = it,
                    playerView = playerView,
                    exoPlayer = exoPlayer,
                    isPlaying = isPlaying.value,
                    onDismissRequest = { isFullScreenOpen.value = false }
                )
            }
        }
    }
}

/**
 * Full-screen dialog for one help media item with pinch zoom, pan and drag-to-dismiss. Scale,
 * offset and background alpha are Animatables that start at rest (1, zero, 1);
 * FullScreenMediaPointerHandler runs handleMediaGestures on them for each gesture. A video reuses the caller's
 * PlayerView, and isPlaying drives a label shown while the video is not playing.
 */
@Composable
private fun FullScreenMediaDialog(
    media: FeatureHelpMedia,
    playerView: PlayerView?,
    exoPlayer: ExoPlayer?,
    isPlaying: Boolean,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val scale = remember { androidx.compose.animation.core.Animatable(1f) }
    val offset = remember { androidx.compose.animation.core.Animatable(androidx.compose.ui.geometry.Offset.Zero, androidx.compose.ui.geometry.Offset.VectorConverter) }
    val backgroundAlpha = remember { androidx.compose.animation.core.Animatable(1f) }

    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismissRequest,
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val dialogView = androidx.compose.ui.platform.LocalView.current
        // The window comes from the dialog's DialogWindowProvider parent; if it is null, the setup
        // below is skipped.
        val window = (dialogView.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window
        
        // Runs after every successful recomposition, so the window settings are applied again each
        // time rather than only once.
        SideEffect {
            window?.let { wnd ->
                androidx.core.view.WindowCompat.setDecorFitsSystemWindows(wnd, false)
                // A full-size window with a transparent background leaves the black Box below,
                // whose alpha tracks the drag, as the only backdrop.
                wnd.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                wnd.setBackgroundDrawableResource(android.R.color.transparent)
                
                // Ensure content goes into the cutout area
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    val lp = wnd.attributes
                    lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    wnd.attributes = lp
                }
                
                // Let the window extend past the screen edges
                wnd.setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )

                // Hides the status and navigation bars; a swipe shows them briefly, and the
                // light-appearance flags set to false keep their icons light over the dark
                // backdrop.
                val windowInsetsController = androidx.core.view.WindowCompat.getInsetsController(wnd, wnd.decorView)
                windowInsetsController.isAppearanceLightStatusBars = false
                windowInsetsController.isAppearanceLightNavigationBars = false
                windowInsetsController.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
                windowInsetsController.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = backgroundAlpha.value.coerceIn(0f, 1f))),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                        translationX = offset.value.x
                        translationY = offset.value.y
                        // Disables clipping so scaled or moved content is not cut off at the
                        // layer's bounds.
                        clip = false
                    }
                    .pointerInput(
                        Unit,
                        FullScreenMediaPointerHandler(
                            scale, offset, scope, onDismissRequest, exoPlayer, media, dialogView, backgroundAlpha
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Adopts the same PlayerView the card just released, detaching it from any old
                // parent first.
                if (media.type.equals("video", ignoreCase = true)) {
                    if (playerView != null) {
                        AndroidView(
                            factory = { playerView.also { pv -> pv.parent?.let { (it as? ViewGroup)?.removeView(pv) } } },
                            modifier = Modifier.fillMaxSize(),
                            update = { pv -> (pv.parent as? ViewGroup)?.let { } }
                        )
                    }
                } else {
                    // Crossfade is off and Fit shows the whole image letterboxed, unlike the
                    // cropped card.
                    coil.compose.SubcomposeAsyncImage(
                        model = coil.request.ImageRequest.Builder(context)
                            .data(media.url)
                            .crossfade(false)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // Shown for videos whenever the player reports it is not playing, such as while
            // buffering, and faded out once playback resumes.
            androidx.compose.animation.AnimatedVisibility(
                visible = !isPlaying && media.type.equals("video", ignoreCase = true),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
                enter = androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.fadeOut()
            ) {
                Surface(
                    shape = androidx.compose.foundation.shape.CircleShape,
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ) {
                    Text(
                        text = stringResource(com.qualario.essentials.R.string.video_not_playing),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            }
        }
    }
}
