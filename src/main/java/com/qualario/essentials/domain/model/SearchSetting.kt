/*
 * One setting inside a feature that search can find: its title and description strings, extra
 * keywords, and the key the feature's settings screen highlights when opened from a result.
 */
package com.qualario.essentials.domain.model

data class SearchSetting(
    val titleRes: Int,
    val descriptionRes: Int,
    val key: String,
    val keywords: List<String> = emptyList()
)
