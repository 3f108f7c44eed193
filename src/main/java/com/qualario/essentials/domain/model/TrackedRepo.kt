/*
 * A GitHub repository whose releases the App updates screen follows, with the newest release
 * seen and the installed app it maps to. With allowPreReleases the newest release may be a
 * pre-release; otherwise only stable releases count.
 */
package com.qualario.essentials.domain.model

data class TrackedRepo(
    val owner: String,
    val name: String,
    val fullName: String = "$owner/$name",
    val mappedPackageName: String? = null,
    val latestTagName: String = "",
    val latestReleaseBody: String? = null,
    val downloadUrl: String? = null,
    val latestReleaseUrl: String? = null,
    val isUpdateAvailable: Boolean = false,
    val allowPreReleases: Boolean = false
)
