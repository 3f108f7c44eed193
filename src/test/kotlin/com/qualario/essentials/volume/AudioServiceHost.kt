/*
 * The device's audio service as far as per-app volume asks it, i.e. the hidden IAudioService
 * calls that Robolectric's audio service leaves unanswered: it keeps the playback dispatchers
 * registered with it, answers the active playback configurations with those Robolectric's
 * AudioManager holds, and tells every dispatcher when they change (the system's part). A test puts
 * it where Shizuku's SystemServiceHelper finds the "audio" service.
 */
package com.qualario.essentials.volume

import android.media.AudioManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import rikka.shizuku.SystemServiceHelper

class AudioServiceHost(private val audioManager: AudioManager) : Binder() {
    private val dispatchers = mutableListOf<IBinder>()

    override fun getInterfaceDescriptor(): String = SERVICE

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(SERVICE)
        when (code) {
            code(SERVICE, "registerPlaybackCallback") -> dispatchers += data.readStrongBinder()
            code(SERVICE, "unregisterPlaybackCallback") -> dispatchers.remove(data.readStrongBinder())
            code(SERVICE, "getActivePlaybackConfigurations") -> {
                reply?.writeNoException()
                reply?.writeTypedList(audioManager.activePlaybackConfigurations)
                return true
            }
            else -> return false
        }
        reply?.writeNoException()
        return true
    }

    /** Sends the current configurations to each registered dispatcher, as the service does on a change. */
    fun dispatchChange() = dispatchers.forEach { dispatcher ->
        val data = Parcel.obtain()
        data.writeInterfaceToken(DISPATCHER)
        data.writeTypedList(audioManager.activePlaybackConfigurations)
        data.writeBoolean(false)
        dispatcher.transact(code(DISPATCHER, "dispatchPlaybackConfigChange"), data, null, FLAG_ONEWAY)
        data.recycle()
    }

    /** Makes this the "audio" service that SystemServiceHelper hands out; [remove] undoes it. */
    fun install() {
        cache()["audio"] = this
    }

    fun remove() {
        cache().remove("audio")
    }

    private companion object {
        const val SERVICE = "android.media.IAudioService"
        const val DISPATCHER = "android.media.IPlaybackConfigDispatcher"

        fun code(service: String, name: String) = Class.forName("$service\$Stub")
            .getDeclaredField("TRANSACTION_$name").apply { isAccessible = true }.getInt(null)

        @Suppress("UNCHECKED_CAST")
        fun cache() = SystemServiceHelper::class.java.getDeclaredField("SYSTEM_SERVICE_CACHE")
            .apply { isAccessible = true }.get(null) as MutableMap<String, IBinder>
    }
}
