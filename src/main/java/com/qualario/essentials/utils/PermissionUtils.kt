/*
 * Permission checks that features call directly. hasCallPermissions is true when the app holds
 * everything call sync with the watch needs: read phone state, answer phone calls and read
 * contacts.
 */
package com.qualario.essentials.utils

import android.content.Context
import com.qualario.essentials.domain.model.AppPermission

object PermissionUtils {
    fun hasCallPermissions(context: Context): Boolean = AppPermission.WATCH_CALL_SYNC.isGranted(context)
}
