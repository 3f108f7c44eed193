/*
 * One GitHub release as the GitHub API's release answers give it: its tag, notes, page, whether it
 * is a pre-release, and its downloadable files. Every field has a default, so a field missing from
 * the answer reads as empty.
 */
package com.qualario.essentials.domain.model.github

import com.google.gson.annotations.SerializedName

data class Release(
    @SerializedName("tag_name") val tagName: String = "",
    val body: String? = null,
    @SerializedName("html_url") val htmlUrl: String? = null,
    val prerelease: Boolean = false,
    val assets: List<Asset> = emptyList()
) {
    /** One file attached to the release; [browserDownloadUrl] fetches it. */
    data class Asset(
        val name: String = "",
        @SerializedName("browser_download_url") val browserDownloadUrl: String = ""
    )
}
