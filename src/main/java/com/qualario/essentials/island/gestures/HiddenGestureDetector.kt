/*
 * Holds a file-private duration constant of 700 milliseconds.
 */
package com.qualario.essentials.island.gestures

private const val FEEDBACK_LINGER_MS = 700L
