/*
 * Deletes a word from the user dictionary file, then reloads the in-memory word list and records
 * when the dictionary last changed.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import java.io.File

internal suspend fun MainViewModel.deleteUserWord(context: Context, word: String) {
    val userDictFile = File(context.filesDir, "user_dict.txt")
    if (userDictFile.exists()) {
        // Each entry line begins with the word followed by a space
        val lines = userDictFile.readLines().filter { !it.startsWith("$word ") }
        // Writing the file before reloading means the reload reads the filtered list.
        userDictFile.writeText(lines.joinToString("\n"))
        loadUserDictionaryWords(context)
        settingsRepository.putLong("user_dict_last_update", System.currentTimeMillis())
    }
}
