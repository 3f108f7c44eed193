/*
 * Scales the volume of other apps' audio players to per-package levels stored in settings, using
 * audio service binder calls made through Shizuku and reflection. updateState reads the enabled
 * flag and levels, then registers a playback-configuration callback with the audio service. If
 * Shizuku cannot be used yet, it waits for the Shizuku binder and retries. Each configuration
 * update from the callback is posted to the main thread, stored, and passed to apply, which sets
 * each player's volume, and the packages currently playing are published. stop resets gains,
 * unregisters the callback and clears the stored state.
 */
package com.qualario.essentials.utils.media

import android.content.Context
import android.media.AudioPlaybackConfiguration
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.util.Log
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.ShizukuUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.lsposed.hiddenapibypass.HiddenApiBypass
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper

object AppVolumeController {
    private const val TAG = "AppVolumeController"
    private const val DISPATCHER = "android.media.IPlaybackConfigDispatcher"
    private const val AUDIO_SERVICE = "android.media.IAudioService"
    /**
     * UIDs are split into per-user blocks of this size, so dividing a UID by it gives the user;
     * packageOf uses this to skip players owned by other users.
     */
    private const val PER_USER_RANGE = 100000
    private const val PLAYER_STATE_STARTED = 2

    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var enabled = false
    private var levels: Map<String, Float> = emptyMap()
    private var configs: List<AudioPlaybackConfiguration> = emptyList()
    private var dispatcher: Any? = null
    private var waitingForShizuku = false
    private var exemptionsApplied = false
    /**
     * Last gain set for each player interface id, so apply can skip players already at the wanted
     * gain; an id with no entry counts as gain 1.
     */
    private val appliedVolumes = mutableMapOf<Int, Float>()
    /**
     * Fires when Shizuku's binder arrives and reruns updateState on the main thread with the last
     * stored context.
     */
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener {
        handler.post { appContext?.let(::updateState) }
    }

    private val _playingPackages = MutableStateFlow<List<String>>(emptyList())
    val playingPackages: StateFlow<List<String>> = _playingPackages.asStateFlow()

    /**
     * Settings are reloaded on every call. A failed registration adds the binder listener only
     * once, guarded by waitingForShizuku, so repeated calls do not stack listeners.
     */
    fun updateState(context: Context) {
        val repository = SettingsRepository(context)
        appContext = context.applicationContext
        enabled = repository.isAppVolumeEnabled()
        levels = repository.appVolumeLevels
        if (!enabled) {
            stop()
            return
        }
        if (dispatcher == null && !register()) {
            if (!waitingForShizuku) {
                waitingForShizuku = true
                Shizuku.addBinderReceivedListener(binderReceivedListener)
            }
            return
        }
        apply(force = false)
    }

    /**
     * The level changes only in memory; the next updateState reloads levels from settings and
     * discards it.
     */
    fun preview(packageName: String, level: Float) {
        levels = levels + (packageName to level)
        apply(force = false)
    }

    fun refresh() {
        appContext?.let(::updateState)
    }

    /**
     * apply runs with enabled false before configs are cleared, so every known player is set back
     * to gain 1 while its proxy is still reachable.
     */
    fun stop() {
        enabled = false
        apply(force = false)
        dispatcher?.let { callback ->
            runCatching {
                val service = audioService()
                service.javaClass.getMethod("unregisterPlaybackCallback", Class.forName(DISPATCHER))
                    .invoke(service, callback)
            }.onFailure { Log.w(TAG, "Could not unregister playback callback", it) }
        }
        dispatcher = null
        configs = emptyList()
        _playingPackages.value = emptyList()
        if (waitingForShizuku) {
            Shizuku.removeBinderReceivedListener(binderReceivedListener)
            waitingForShizuku = false
        }
    }

    /**
     * Returns false without Shizuku permission or on any reflective failure, leaving dispatcher
     * null so updateState tries again later. The callback wraps a local PlaybackDispatcher binder
     * in the Stub proxy, and the currently active configurations are fetched at once so volumes
     * apply before the first change arrives.
     */
    private fun register(): Boolean {
        if (!ShizukuUtils.hasPermission()) return false
        return try {
            applyHiddenApiExemptions()
            val service = audioService()
            val callback = Class.forName("$DISPATCHER\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, PlaybackDispatcher())
            service.javaClass.getMethod("registerPlaybackCallback", Class.forName(DISPATCHER))
                .invoke(service, callback)
            dispatcher = callback
            @Suppress("UNCHECKED_CAST")
            val initial = service.javaClass.getMethod("getActivePlaybackConfigurations")
                .invoke(service) as List<AudioPlaybackConfiguration>
            onConfigs(initial)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not register for audio playback changes", e)
            false
        }
    }

    private fun onConfigs(updated: List<AudioPlaybackConfiguration>) {
        configs = updated
        // Forced, so every player in the new list is set again even when its recorded gain already
        // matches.
        apply(force = true)
        // Packages whose players are in the hidden STARTED state.
        _playingPackages.value = updated
            .filter { invoke(it, "getPlayerState") == PLAYER_STATE_STARTED }
            .mapNotNull(::packageOf)
            .distinct()
    }

    /**
     * Without force, a player is skipped when its recorded gain equals the target, and an
     * unrecorded player counts as 1, so packages with no level are left alone. Afterwards, entries
     * for players no longer present are dropped from appliedVolumes.
     */
    private fun apply(force: Boolean) {
        val targetLevels = if (enabled) levels else emptyMap()
        val active = linkedSetOf<Int>()
        configs.forEach { config ->
            val id = invoke(config, "getPlayerInterfaceId") as? Int ?: return@forEach
            active += id
            val level = packageOf(config)?.let(targetLevels::get)
            // The gain is the square of the stored level: a level of 0.5 gives 0.25, and a package
            // with no level gets 1.
            val gain = if (level == null) 1f else level * level
            if (!force && (appliedVolumes[id] ?: 1f) == gain) return@forEach
            try {
                val proxy = invoke(config, "getPlayerProxy") ?: return@forEach
                proxy.javaClass.getMethod("setVolume", Float::class.javaPrimitiveType)
                    .invoke(proxy, gain)
                appliedVolumes[id] = gain
            } catch (e: Exception) {
                Log.w(TAG, "Could not set volume for player $id", e)
            }
        }
        appliedVolumes.keys.retainAll(active)
    }

    /**
     * Returns null for UIDs below FIRST_APPLICATION_UID and for other users' UIDs. For example,
     * UID 1010123 gives user 10 and does not match an own UID of 10234 (user 0). When several
     * packages share a UID, one with a stored level wins, otherwise the first.
     */
    private fun packageOf(config: AudioPlaybackConfiguration): String? {
        val client = invoke(config, "getClientUid") as? Int ?: return null
        if (client < Process.FIRST_APPLICATION_UID) return null
        if (client / PER_USER_RANGE != Process.myUid() / PER_USER_RANGE) return null
        val packages = runCatching { appContext?.packageManager?.getPackagesForUid(client) }.getOrNull()
            ?: return null
        return packages.firstOrNull { it in levels } ?: packages.firstOrNull()
    }

    /**
     * Calls a public no-argument method by name and returns null on any failure, so a missing
     * method reads the same as a missing value.
     */
    private fun invoke(config: AudioPlaybackConfiguration, method: String): Any? = runCatching {
        AudioPlaybackConfiguration::class.java.getMethod(method).invoke(config)
    }.getOrNull()

    /**
     * The raw binder is wrapped in ShizukuBinderWrapper so transactions go through Shizuku, then
     * turned into the IAudioService interface; throws when the service is not found.
     */
    private fun audioService(): Any {
        val binder = SystemServiceHelper.getSystemService("audio")
            ?: throw IllegalArgumentException("audio service unavailable")
        return Class.forName("$AUDIO_SERVICE\$Stub").getMethod("asInterface", IBinder::class.java)
            .invoke(null, ShizukuBinderWrapper(binder))!!
    }

    /**
     * Below Android P this returns immediately. After a success it is skipped for the rest of the
     * process, while a failure leaves the flag false so the next register retries.
     */
    private fun applyHiddenApiExemptions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || exemptionsApplied) return
        exemptionsApplied = HiddenApiBypass.addHiddenApiExemptions("Landroid/media/")
        if (!exemptionsApplied) Log.w(TAG, "Hidden API exemptions were not applied")
    }

    private class PlaybackDispatcher : Binder() {
        /**
         * The transaction code is read from the generated Stub rather than fixed, so it matches
         * whatever number the platform assigns.
         */
        private val dispatchCode = Class.forName("$DISPATCHER\$Stub")
            .getDeclaredField("TRANSACTION_dispatchPlaybackConfigChange")
            .apply { isAccessible = true }
            .getInt(null)

        override fun getInterfaceDescriptor(): String = DISPATCHER

        /**
         * Other codes go to the default Binder handling. The list is parsed on the binder thread
         * and handed to onConfigs on the main thread, and a null list becomes empty.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != dispatchCode) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DISPATCHER)
            val updated = data.createTypedArrayList(AudioPlaybackConfiguration.CREATOR).orEmpty()
            handler.post { onConfigs(updated) }
            return true
        }
    }
}
