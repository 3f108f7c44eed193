/*
 * The signed-in GitHub account as the GitHub API's /user answer gives it (only the fields the
 * app shows).
 */
package com.qualario.essentials.domain.model.github

import com.google.gson.annotations.SerializedName

data class GitHubUser(
    val login: String,
    val name: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null
)
