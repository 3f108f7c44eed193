/*
 * Where the notification lighting takes its colour from: the system's accent colour, or the
 * colour the user picked.
 */
package com.qualario.essentials.domain.model

enum class NotificationLightingColorMode {
    SYSTEM,
    CUSTOM
}
