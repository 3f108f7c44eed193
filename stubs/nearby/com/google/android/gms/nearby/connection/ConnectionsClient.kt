/*
 * Stand-in for Nearby Connections' client (see NearbyAir.kt): the members the app calls, each
 * answering with a Task that has succeeded or failed at once, as the request was taken or refused.
 */
package com.google.android.gms.nearby.connection

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlin.random.Random

class ConnectionsClient internal constructor(@Suppress("unused") context: Context) {
    /** How the other phones see this one. */
    internal val endpointId: String = Random.nextInt(0x10000).toString(16).uppercase().padStart(4, '0')

    /**
     * A refused request always fails with CommonStatusCodes.ERROR, where Play services gives a
     * specific Nearby status code.
     */
    private fun done(ok: Boolean): Task<Void> =
        if (ok) Tasks.forResult(null) else Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR)))

    /**
     * Ignores options and succeeds when repeated, unlike Play services, which fails a repeat with
     * STATUS_ALREADY_ADVERTISING.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
        NearbyAir.advertise(NearbyAir.Advert(this, name, serviceId, callback))
        return done(true)
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        NearbyAir.discover(NearbyAir.Search(this, serviceId, callback))
        return done(true)
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> =
        done(NearbyAir.request(this, name, endpointId, callback))

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> =
        done(NearbyAir.answer(this, endpointId, callback))

    fun rejectConnection(endpointId: String): Task<Void> = done(NearbyAir.answer(this, endpointId, null))

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> = done(NearbyAir.send(this, endpointId, payload))

    fun stopAdvertising() {
        NearbyAir.adverts.removeAll { it.client === this }
    }

    fun stopDiscovery() {
        NearbyAir.searches.removeAll { it.client === this }
    }

    fun stopAllEndpoints() = NearbyAir.stopAll(this)
}
