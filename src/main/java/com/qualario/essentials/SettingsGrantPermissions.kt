/*
 * Grants all permissions through PermissionGrantUtil off the main thread, refreshes the view
 * model's status, then reports the outcome in a short toast.
 */
package com.qualario.essentials

import android.content.Context
import android.widget.Toast

import com.qualario.essentials.utils.PermissionGrantUtil
import com.qualario.essentials.viewmodels.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun grantPermissions(viewModel: MainViewModel, context: Context) {
    val result = withContext(Dispatchers.IO) {
        PermissionGrantUtil.grantAll(context)
    }
    // Runs only after the grant call finishes, so the status check sees the new state.
    viewModel.check(context)
    val msg = if (result) {
        context.getString(R.string.toast_permissions_granted)
    } else {
        // A false result shows the Shizuku-not-running message.
        context.getString(R.string.shizuku_not_running_desc)
    }
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
