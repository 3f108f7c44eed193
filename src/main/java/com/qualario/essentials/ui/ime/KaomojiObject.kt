/*
 * One kaomoji of the keyboard's kaomoji pages: the text that is typed when it is picked.
 */
package com.qualario.essentials.ui.ime

data class KaomojiObject(val value: String)
