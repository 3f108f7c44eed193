/*
 * Holds update metadata: changelog text, APK download URL and latest version.
 */
package com.example.autoupdater

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class UpdateFeatures(
    val changelog: String,
    val apk_url: String,
    val latestversion: String
)
