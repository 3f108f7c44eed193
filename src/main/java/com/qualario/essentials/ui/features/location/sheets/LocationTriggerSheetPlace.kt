package com.qualario.essentials.ui.features.location.sheets

import android.content.Context

import com.qualario.essentials.utils.MapsLinkParser

/** Resolves the given link text to a [MapsLinkParser.Place]. */
internal suspend fun locationTriggerSheetPlace(context: Context, link: String) =
    MapsLinkParser.resolve(context, link)
