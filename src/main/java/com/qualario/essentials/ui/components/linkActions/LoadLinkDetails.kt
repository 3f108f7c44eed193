/*
 * Fills a link sheet's state. It queries open-with and share targets for the current URI
 * concurrently and publishes both lists on the main thread. It then fetches a link preview and
 * publishes that as well.
 */
package com.qualario.essentials.ui.components.linkActions

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.loadLinkDetails(
    context: Context,
    currentUriState: MutableState<Uri>,
    baseOpenWithAppsState: MutableState<List<ResolvedAppInfo>>,
    baseShareWithAppsState: MutableState<List<ResolvedAppInfo>>,
    isLoadingAppsState: MutableState<Boolean>,
    linkPreviewDataState: MutableState<LinkPreviewData?>,
    isLoadingPreviewState: MutableState<Boolean>
) {
    // Both queries start before either is awaited, so they run concurrently in the caller's scope.
    val appsJob = async {
        queryOpenWithApps(context, currentUriState.value)
    }
    val shareJob = async {
        queryShareWithApps(context, currentUriState.value)
    }

    val opens = appsJob.await()
    val shares = shareJob.await()

    // Apps loading ends here, before the preview fetch, so the lists show without waiting for the
    // preview.
    withContext(Dispatchers.Main) {
        baseOpenWithAppsState.value = opens
        baseShareWithAppsState.value = shares
        isLoadingAppsState.value = false
    }

    val preview = fetchLinkPreviewData(currentUriState.value)
    
    withContext(Dispatchers.Main) {
        linkPreviewDataState.value = preview
        isLoadingPreviewState.value = false
    }
}
