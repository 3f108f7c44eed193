/*
 * The phase of the tracked pointer: no finger down, or a finger down over a key.
 */
package com.qualario.essentials.ui.ime.touch

enum class PointerMode { IDLE, PRESSED }
