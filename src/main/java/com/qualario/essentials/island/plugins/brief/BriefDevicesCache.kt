/*
 * Shares the latest device battery list between a background writer and its readers.
 */
package com.qualario.essentials.island.plugins.brief

/** Cached connected-device battery list, refreshed asynchronously off the refresh path. */
object BriefDevicesCache {
    @Volatile var devices: List<BriefDevice> = emptyList()
}
