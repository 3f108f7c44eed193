/*
 * Shared string constants for the provider service action, provider metadata keys, accepted host
 * packages and a schema version.
 */
package com.qualario.island.sdk

object IslandSchema {
    const val SERVICE_ACTION = "com.qualario.island.PROVIDER"

    const val META_LABEL = "com.qualario.island.provider.label"
    const val META_DESCRIPTION = "com.qualario.island.provider.description"
    const val META_SETTINGS_ACTIVITY = "com.qualario.island.provider.settings"
    const val META_PRIORITY = "com.qualario.island.provider.priority"

    const val DEFAULT_HOST_PACKAGE = "com.qualario.essentials"
    /**
     * Contains just the default host package.
     */
    val ALLOWED_HOSTS = setOf(DEFAULT_HOST_PACKAGE)

    const val VERSION = 1
}
