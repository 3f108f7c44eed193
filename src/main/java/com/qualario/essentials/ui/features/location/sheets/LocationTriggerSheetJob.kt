/*
 * Decides whether clipboard text should fill in the trigger sheet's location and, if so, hands it
 * to locationTriggerSheetApplyLink with all of the sheet's state holders. Because these
 * MutableState objects are shared with the caller, the applied link updates coordinates, place
 * name and confirmation state in place.
 */
package com.qualario.essentials.ui.features.location.sheets

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualario.essentials.utils.MapsLinkParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Clipboard check: when no location is set yet, or the user came back from Maps, applies the
 * clipboard text if it contains a maps link.
 */
internal suspend fun locationTriggerSheetJob(
    context: Context,
    latitude: MutableState<Double>,
    longitude: MutableState<Double>,
    wentToMaps: MutableState<Boolean>,
    scope: CoroutineScope,
    lastHandledLink: MutableState<String?>,
    isResolving: MutableState<Boolean>,
    needsConfirming: MutableState<Boolean>,
    unconfirmedAddress: MutableState<String?>,
    placeName: MutableState<String>,
) {
  // Wait 400 ms before reading the clipboard
  delay(400)

  // Both coordinates at exactly 0.0 count as unset: a fresh sheet at (0.0, 0.0) passes, while
  // (0.0, 12.5) passes only when wentToMaps is true.
  if ((latitude.value == 0.0 &&
          longitude.value == 0.0) ||
      wentToMaps.value
  ) {
    // A null clipboard result skips the rest.
    context.readClipboard()?.let { link ->
      val url = MapsLinkParser.findUrl(link)
      // The URL is only used for this check; the full clipboard text is what gets passed on below.
      if (url != null && url.isMapsLink()) {
        scope.locationTriggerSheetApplyLink(
            lastHandledLink,
            context,
            isResolving,
            latitude,
            longitude,
            needsConfirming,
            unconfirmedAddress,
            placeName,
            link,
            true,
        )
      }
    }
  }
}
