/*
 * One release offered as an update: its version, notes, where to get it, and whether it is newer
 * than what is installed. The app's own update check fills changelog and isSupported; a tracked
 * repository's release fills releaseNotes and htmlUrl.
 */
package com.qualario.essentials.domain.model

data class UpdateInfo(
    val versionName: String,
    val releaseNotes: String = "",
    val changelog: String = "",
    val downloadUrl: String = "",
    val htmlUrl: String = "",
    val isUpdateAvailable: Boolean = false,
    val isSupported: Boolean = true
)
