/*
 * The base of the island's plugins. start attaches the coordinator's context, reads the settings,
 * runs onStart and a first refresh, and from then on refreshes whenever one of settingKeys
 * changes; stop undoes that and clears the plugin's items. publish replaces the plugin's items,
 * which the coordinator collects.
 */
package com.qualario.essentials.island.plugins

import android.content.Context
import android.content.SharedPreferences
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.IslandPlugin
import com.qualario.essentials.island.model.IslandPluginContext
import com.qualario.essentials.island.model.IslandStage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

abstract class BaseIslandPlugin : IslandPlugin {
    abstract override val id: String

    /** Settings whose change refreshes the plugin. */
    open val settingKeys: Set<String> = emptySet()

    /** The coordinator's context while started, else null. */
    var ctx: IslandPluginContext? = null
        private set

    /** The service's context; only while started. */
    val context: Context get() = checkNotNull(ctx) { "$id is not started" }.service

    lateinit var settings: SettingsRepository
        private set

    private val published = MutableStateFlow<List<IslandItem>>(emptyList())
    override val items: Flow<List<IslandItem>> = published

    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key in settingKeys && ctx != null) refresh()
    }

    override fun start(context: IslandPluginContext) {
        ctx = context
        settings = SettingsRepository(context.service)
        settings.prefs.registerOnSharedPreferenceChangeListener(settingsListener)
        onStart()
        refresh()
    }

    override fun stop() {
        if (ctx == null) return
        settings.prefs.unregisterOnSharedPreferenceChangeListener(settingsListener)
        onStop()
        ctx = null
        published.value = emptyList()
    }

    protected fun publish(item: IslandItem?) = publish(listOfNotNull(item))

    protected fun publish(items: List<IslandItem>) {
        published.value = items
    }

    open fun onStart() {}
    open fun onStop() {}
    /** Rebuilds the plugin's items from its sources and settings. */
    open fun refresh() {}
    /** The screen turned on or off, or the device was unlocked. */
    open fun onScreenStateChanged() {}
    override fun onFocusChanged(stage: IslandStage, focusedKey: String?) {}
}
