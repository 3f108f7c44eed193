/*
 * Types text through the keyboard's onType callback and keeps the word being typed up to date: a
 * letter or digit extends it, anything else (space, punctuation, a kaomoji) ends it.
 */
package com.qualario.essentials.ui.ime

import androidx.compose.runtime.MutableState

fun handleType(onType: (String) -> Unit, currentWord: MutableState<String>, text: String) {
    onType(text)
    currentWord.value = if (text.all { it.isLetterOrDigit() }) currentWord.value + text else ""
}
