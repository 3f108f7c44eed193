/*
 * A screen edge on which notification lighting glows.
 */
package com.qualario.essentials.domain.model

enum class NotificationLightingSide {
    LEFT,
    RIGHT
}
