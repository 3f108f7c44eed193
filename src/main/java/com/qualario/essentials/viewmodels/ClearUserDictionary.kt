/*
 * Deletes the stored user dictionary file and, if it existed, empties the view model's word map
 * and records the update time.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearUserDictionary(context: Context, viewModel: MainViewModel) {
    val localFile = File(context.filesDir, "user_dict.txt")
    // When there is no file, nothing changes, not even the timestamp.
    if (localFile.exists()) {
        localFile.delete()
        // The word map is written on the main dispatcher.
        withContext(Dispatchers.Main) {
            viewModel.userDictionaryWords.value = emptyMap()
        }
        viewModel.settingsRepository.putLong("user_dict_last_update", System.currentTimeMillis())
    }
}
