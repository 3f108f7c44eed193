/*
 * Holds ready-made composable slot contents for a floating pill: a fixed empty-state message, a
 * faded placeholder and two 20dp icons. Each one is a top-level val, so Kotlin creates the lambda
 * once and every caller passes the same instance. Colors and type styles are read from
 * MaterialTheme only when the lambda runs, so they follow the theme in effect where the slot is
 * drawn.
 */
package com.qualario.essentials.ui.components.genai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

/**
 * Unlike the placeholder, this text is a literal rather than a string resource. Its own 14dp
 * padding on every side sets its spacing.
 */
private val noActionsTextLambda: @Composable () -> Unit = {
    val bodyMedium = MaterialTheme.typography.bodyMedium
    Text(
        text = "No actions defined",
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = bodyMedium
    )
}

/**
 * Alpha 0.6 dims onPrimary so the text reads as a hint. No padding is added, so the slot it fills
 * decides its spacing.
 */
private val describePlaceholderLambda: @Composable () -> Unit = {
    val s = stringResource(R.string.diy_genai_describe_placeholder)
    val bodyMedium = MaterialTheme.typography.bodyMedium
    Text(
        text = s,
        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.6f),
        style = bodyMedium
    )
}

/**
 * With a null contentDescription, accessibility services skip the icon, so any spoken label has to
 * come from the control around it.
 */
private val refreshIconLambda: @Composable () -> Unit = {
    val painter = painterResource(R.drawable.rounded_refresh_24)
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * Unlike the other three, this icon is tinted primary instead of onPrimary, so it stands out only
 * against a background that is not the primary color.
 */
private val checkIconLambda: @Composable () -> Unit = {
    val painter = painterResource(R.drawable.rounded_check_24)
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
