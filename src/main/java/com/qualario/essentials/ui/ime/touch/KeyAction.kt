/*
 * What a keyboard key does when it fires: type its label, delete, space, enter, shift, the symbols
 * switch, a comma or a dot.
 */
package com.qualario.essentials.ui.ime.touch

enum class KeyAction { CHAR, DELETE, SPACE, ENTER, SHIFT, SYMBOLS, COMMA, DOT }
