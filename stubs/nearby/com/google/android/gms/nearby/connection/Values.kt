/*
 * Stand-ins for the value types of Nearby Connections (see NearbyAir.kt): what a discoverer learns
 * of an advertiser, what both sides learn when a connection is asked for (the peer's name and the
 * digits both phones show), the outcome of a connection, the options with their strategy, the
 * status codes, and payloads of bytes with their transfer updates.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.concurrent.atomic.AtomicLong

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class ConnectionInfo(val endpointName: String, val authenticationDigits: String, val isIncomingConnection: Boolean)

class ConnectionResolution(val status: Status)

object ConnectionsStatusCodes {
    const val STATUS_OK = CommonStatusCodes.SUCCESS
}

class Strategy private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        val P2P_POINT_TO_POINT = Strategy("P2P_POINT_TO_POINT")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

class Payload private constructor(val id: Long, val type: Int, private val bytes: ByteArray?) {
    /** A payload's kind; the stand-in carries bytes only. */
    object Type {
        const val BYTES = 1
    }

    fun asBytes(): ByteArray? = bytes

    companion object {
        private val ids = AtomicLong()
        fun fromBytes(bytes: ByteArray) = Payload(ids.incrementAndGet(), Type.BYTES, bytes.copyOf())
    }
}

class PayloadTransferUpdate(val payloadId: Long, val status: Int) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
    }
}
