/*
 * Where the notification lighting colour comes from. SYSTEM follows the system accent colour.
 */
package com.qualario.essentials.domain.model

enum class NotificationLightingColorMode {
    SYSTEM
}
