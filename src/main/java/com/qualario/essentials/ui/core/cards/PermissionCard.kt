/*
 * Three translate icons with identical content, each its own lambda instance. None has a content
 * description, so screen readers skip them.
 */
package com.qualario.essentials.ui.core.cards

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.qualario.essentials.R

/**
 * The drawable and the null description here match the two below, and a change here does not carry
 * over to them.
 */
internal val permissionCardTranslateIcon1: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_translate_24),
        contentDescription = null
    )
}

internal val permissionCardTranslateIcon2: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_translate_24),
        contentDescription = null
    )
}

internal val permissionCardTranslateIcon3: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_translate_24),
        contentDescription = null
    )
}
