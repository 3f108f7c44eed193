/*
 * A GitHub repository as the GitHub API's /repos/{owner}/{repo} answer gives it (only the fields
 * the app shows). Every field has a default, so a field missing from the answer reads as empty.
 */
package com.qualario.essentials.domain.model.github

import com.google.gson.annotations.SerializedName

data class RepoInfo(
    val name: String = "",
    @SerializedName("full_name") val fullName: String = "",
    val description: String? = null,
    @SerializedName("stargazers_count") val stargazersCount: Int = 0
)
