/*
 * Runs the given `cmd overlay` action on the named overlay package for the current user through a
 * shell command.
 */
package com.qualario.essentials.viewmodels

import android.content.Context
import com.qualario.essentials.utils.ShellUtils

suspend fun applyTransparentNavigationBar(context: Context, action: String, pkg: String) {
    ShellUtils.runCommand(context, "cmd overlay $action --user current $pkg")
}
