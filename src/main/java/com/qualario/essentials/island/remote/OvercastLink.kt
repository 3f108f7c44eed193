/*
 * Checks whether the PACKAGE app is installed, and either launches it or opens its install page in
 * a viewer. Both launches add FLAG_ACTIVITY_NEW_TASK, so they also work from a non-activity
 * Context.
 */
package com.qualario.essentials.island.remote

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Detection + launch helpers for the Overcast companion app. */
object OvercastLink {

	const val PACKAGE = "com.qualario.overcast"
	private const val INSTALL_URL = "https://downloads.example/overcast/releases/latest"

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, so reaching true means
	 * the package was found.
	 */
	fun isInstalled(context: Context): Boolean = try {
		context.packageManager.getPackageInfo(PACKAGE, 0)
		true
	} catch (e: PackageManager.NameNotFoundException) {
		false
	}

	fun openApp(context: Context) {
		// Returns without doing anything when the package has no launcher entry, for example when
		// it is not installed.
		val launch = context.packageManager.getLaunchIntentForPackage(PACKAGE) ?: return
		context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	fun openInstallPage(context: Context) {
		context.startActivity(
			Intent(Intent.ACTION_VIEW, Uri.parse(INSTALL_URL))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
		)
	}
}
