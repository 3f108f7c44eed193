/*
 * One button of the call card: a stable key, its starting on/off state, what a click does (a
 * non-null result is the button's new state), its colour style, its icons (onIcon while on) and
 * its label.
 */
package com.qualario.essentials.island.plugins.call

import androidx.annotation.DrawableRes

data class CallButtonSpec(
    val key: String,
    val initialOn: Boolean = false,
    val onClick: () -> Boolean?,
    val style: CallButtonStyle = CallButtonStyle.Neutral,
    @DrawableRes val icon: Int? = null,
    @DrawableRes val onIcon: Int? = null,
    val label: String
)
