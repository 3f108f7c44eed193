/*
 * Sends a key code through the keyboard's onKeyPress callback and keeps the word being typed up to
 * date: delete takes its last character off, any other key ends it.
 */
package com.qualario.essentials.ui.ime

import android.view.KeyEvent
import androidx.compose.runtime.MutableState

fun handleKeyPress(onKeyPress: (Int) -> Unit, currentWord: MutableState<String>, keyCode: Int) {
    onKeyPress(keyCode)
    currentWord.value = if (keyCode == KeyEvent.KEYCODE_DEL) currentWord.value.dropLast(1) else ""
}
