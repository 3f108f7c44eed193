/*
 * Stand-in for the radio link of Nearby Connections: the room every ConnectionsClient of this
 * process is in. Advertisers and discoverers of one service id find each other; a connection
 * request makes both sides see the same authentication digits; the connection opens when both
 * accept and fails for both when either rejects; payloads go to the peer's PayloadCallback in the
 * order sent; stopping an endpoint tells the peer it is disconnected. Every callback is posted to
 * the main thread, as Play services delivers them.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlin.random.Random

internal object NearbyAir {
    private val main = Handler(Looper.getMainLooper())

    class Advert(val client: ConnectionsClient, val name: String, val serviceId: String, val lifecycle: ConnectionLifecycleCallback)
    class Search(val client: ConnectionsClient, val serviceId: String, val callback: EndpointDiscoveryCallback)

    /** One side of a connection: its client, the lifecycle it reports to and, once accepted, its payload callback. */
    class Side(val client: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var rejected = false
    }

    class Link(val a: Side, val b: Side) {
        var open = false
        fun side(client: ConnectionsClient) = if (a.client === client) a else b
        fun peer(client: ConnectionsClient) = if (a.client === client) b else a
    }

    val adverts = mutableListOf<Advert>()
    val searches = mutableListOf<Search>()
    val links = mutableListOf<Link>()

    fun post(block: () -> Unit) {
        main.post(block)
    }

    fun advertise(advert: Advert) {
        adverts += advert
        searches.filter { it.serviceId == advert.serviceId && it.client !== advert.client }.forEach { found(it, advert) }
    }

    fun discover(search: Search) {
        searches += search
        adverts.filter { it.serviceId == search.serviceId && it.client !== search.client }.forEach { found(search, it) }
    }

    private fun found(search: Search, advert: Advert) =
        post { search.callback.onEndpointFound(advert.client.endpointId, DiscoveredEndpointInfo(advert.serviceId, advert.name)) }

    /** [from] (named [name]) asks the advertiser [to] for a connection; false when it is not advertising. */
    fun request(from: ConnectionsClient, name: String, to: String, lifecycle: ConnectionLifecycleCallback): Boolean {
        val advert = adverts.firstOrNull { it.client.endpointId == to } ?: return false
        val link = Link(Side(from, lifecycle), Side(advert.client, advert.lifecycle))
        links += link
        val digits = Random.nextInt(10_000).toString().padStart(4, '0')
        post {
            link.a.lifecycle.onConnectionInitiated(advert.client.endpointId, ConnectionInfo(advert.name, digits, false))
            link.b.lifecycle.onConnectionInitiated(from.endpointId, ConnectionInfo(name, digits, true))
        }
        return true
    }

    fun answer(client: ConnectionsClient, peerId: String, payloads: PayloadCallback?): Boolean {
        val link = links.firstOrNull { it.side(client).client === client && it.peer(client).client.endpointId == peerId && !it.open }
            ?: return false
        val side = link.side(client)
        if (payloads == null) side.rejected = true else side.payloads = payloads
        val a = link.a
        val b = link.b
        when {
            a.rejected || b.rejected -> {
                links -= link
                resolve(link, Status(CommonStatusCodes.ERROR))
            }
            a.payloads != null && b.payloads != null -> {
                link.open = true
                resolve(link, Status(ConnectionsStatusCodes.STATUS_OK))
            }
        }
        return true
    }

    private fun resolve(link: Link, status: Status) = post {
        link.a.lifecycle.onConnectionResult(link.b.client.endpointId, ConnectionResolution(status))
        link.b.lifecycle.onConnectionResult(link.a.client.endpointId, ConnectionResolution(status))
    }

    fun send(client: ConnectionsClient, peerId: String, payload: Payload): Boolean {
        val link = links.firstOrNull { it.open && it.side(client).client === client && it.peer(client).client.endpointId == peerId }
            ?: return false
        val receiver = link.peer(client).payloads!!
        post {
            receiver.onPayloadReceived(client.endpointId, payload)
            receiver.onPayloadTransferUpdate(client.endpointId, PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS))
        }
        return true
    }

    fun stopAll(client: ConnectionsClient) {
        links.filter { it.a.client === client || it.b.client === client }.forEach { link ->
            links -= link
            val peer = link.peer(client)
            post { peer.lifecycle.onDisconnected(client.endpointId) }
        }
    }
}
