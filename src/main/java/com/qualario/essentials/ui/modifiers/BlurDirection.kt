/*
 * The edge a progressive blur starts from: TOP is strongest at the top edge and fades downwards,
 * BOTTOM is strongest at the bottom edge and fades upwards.
 */
package com.qualario.essentials.ui.modifiers

enum class BlurDirection {
    TOP,
    BOTTOM
}
