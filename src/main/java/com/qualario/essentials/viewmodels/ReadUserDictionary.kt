/*
 * Reads user_dict.txt from app-private storage into a word-to-count map on the caller's
 * dispatcher, then publishes it to userDictionaryWords on the main dispatcher; a missing file
 * publishes an empty map.
 */
package com.qualario.essentials.viewmodels

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.readUserDictionary(context: Context) {
    val file = File(context.filesDir, "user_dict.txt")
    if (file.exists()) {
        val words = mutableMapOf<String, Long>()
        file.forEachLine { line ->
            // each line is "<word> <count>"; a missing or invalid count counts as 1
            val parts = line.split(" ")
            // Lines without a space, including blank ones, are skipped.
            if (parts.size >= 2) {
                // A repeated word keeps the count from its last line.
                words[parts[0]] = parts[1].toLongOrNull() ?: 1L
            }
        }
        withContext(Dispatchers.Main) {
            userDictionaryWords.value = words
        }
    } else {
        withContext(Dispatchers.Main) {
            userDictionaryWords.value = emptyMap()
        }
    }
}
