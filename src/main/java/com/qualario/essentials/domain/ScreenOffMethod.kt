/*
 * How the screen-off action turns the screen off: through the app's accessibility service (lock
 * screen global action) or by sending the power key as input through the privileged shell.
 */
package com.qualario.essentials.domain

enum class ScreenOffMethod {
    ACCESSIBILITY,
    INPUT
}
