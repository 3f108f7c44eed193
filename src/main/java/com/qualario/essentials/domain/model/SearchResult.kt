/*
 * One hit of the feature search: the feature, how it matched, and what inside it matched, the
 * setting for a SETTING match and the permission for a PERMISSION match. The MatchType order is
 * the relevance order, best first.
 */
package com.qualario.essentials.domain.model

data class SearchResult(
    val feature: Feature,
    val matchType: MatchType,
    val setting: SearchSetting? = null,
    val permission: AppPermission? = null
) {
    enum class MatchType {
        /** The feature title equals the query. */
        TITLE_EXACT,

        /** The feature title starts with the query. */
        TITLE_PREFIX,

        /** A word of the feature title starts with the query. */
        TITLE_WORD,

        /** The feature title contains the query elsewhere. */
        TITLE,

        /** A search keyword of the feature contains the query. */
        KEYWORD,

        /** The title, description or keywords of one of the feature's settings contain the query. */
        SETTING,

        /** The feature description contains the query. */
        DESCRIPTION,

        /** The title of a permission the feature needs contains the query. */
        PERMISSION
    }
}
