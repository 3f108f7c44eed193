/*
 * What the coordinator hands each plugin: the service's context, a scope that ends with the
 * island, the main thread's handler, the request channel and the current focus and stage.
 */
package com.qualario.essentials.island.model

import android.content.Context
import android.os.Handler
import kotlinx.coroutines.CoroutineScope

interface IslandPluginContext {
    val service: Context
    val scope: CoroutineScope
    val mainHandler: Handler
    val request: (PluginRequest) -> Unit
    fun focusedKey(): String?
    fun currentStage(): IslandStage
}
