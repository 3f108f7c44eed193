/*
 * Holds link preview fields; each defaults to null, so any subset may be present. fetchLinkPreviewData
 * fills it from a page's meta tags.
 */
package com.qualario.essentials.ui.components.linkActions

data class LinkPreviewData(
    val imageUrl: String? = null,
    val faviconUrl: String? = null,
    val title: String? = null,
    val description: String? = null
)
