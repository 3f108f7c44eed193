/*
 * How notification lighting is drawn: a glowing stroke around the screen edge drawn by the app, or
 * the system's own edge lighting.
 */
package com.qualario.essentials.domain.model

enum class NotificationLightingStyle {
    STROKE,
    SYSTEM
}
