/*
 * Runs the main view model's check once with the given context.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import com.qualario.essentials.viewmodels.MainViewModel

private fun checkMain(mainViewModel: MainViewModel, context: Context) {
    mainViewModel.check(context)
}
