/*
 * Applies or removes status bar inset hiding through StatusBarInsetsUtils on the IO dispatcher,
 * without waiting for or reporting the outcome.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.qualario.essentials.utils.StatusBarInsetsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.setIslandHideStatusBarInsets(appContext: Context, enabled: Boolean) {
    viewModelScope.launch(Dispatchers.IO) {
        StatusBarInsetsUtils.apply(appContext, enabled)
    }
}
