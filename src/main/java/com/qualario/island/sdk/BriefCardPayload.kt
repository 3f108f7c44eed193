package com.qualario.island.sdk

/**
 * A brief event card shown by the host.
 */
data class BriefCardPayload(
    val key: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val iconId: String? = null,
    /** Accent role for the card. */
    val tone: String = "accent",
    val trailingIconId: String? = null,
    val trailingText: String? = null,
    val trailingTone: String = "accent",
    /** Optional page height for the card, in dp. */
    val pageHeightDp: Int? = null
)
