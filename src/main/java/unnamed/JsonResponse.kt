/*
 * Carries a latest version, changelog and APK URL as strings.
 */
package unnamed

import kotlinx.serialization.Serializable

/**
 * All three properties lack defaults, so decoding requires each key.
 */
@Serializable
data class JsonResponse(
    val latest_version: String,
    val changelog: String,
    val apk_url: String
)
