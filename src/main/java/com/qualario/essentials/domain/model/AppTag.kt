/*
 * A freeze tag: a named group of the apps picked for freezing, so they can be frozen or unfrozen
 * together (the DIY "Freeze tag" action and the assistant functions name tags by id). The id is
 * fixed when the tag is made; the name and the apps can change.
 */
package com.qualario.essentials.domain.model

data class AppTag(
    val id: String,
    val name: String,
    val packageNames: List<String> = emptyList()
)
