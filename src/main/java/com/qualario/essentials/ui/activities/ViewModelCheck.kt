/*
 * Forwards the given context to the view model's check method and returns nothing.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import com.qualario.essentials.viewmodels.MainViewModel

private fun checkViewModel(viewModel: MainViewModel, context: Context) {
    viewModel.check(context)
}
