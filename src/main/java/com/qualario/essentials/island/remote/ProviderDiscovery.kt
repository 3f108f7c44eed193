/*
 * Finds services that answer the provider intent action and turns each exported one into a
 * ProviderInfo built from its manifest meta-data. It can also open a provider's settings screen or
 * launcher activity. find reruns the full query on every call.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object ProviderDiscovery {

	/** Intent action a provider service must declare. */
	private const val ACTION_PROVIDER = "com.qualario.island.PROVIDER"
	private const val META_PRIORITY = "com.qualario.island.provider.priority"
	private const val META_LABEL = "com.qualario.island.provider.label"
	private const val META_SETTINGS = "com.qualario.island.provider.settings"
	private const val META_DESCRIPTION = "com.qualario.island.provider.description"

	fun query(context: Context): List<ProviderInfo> {
		val pm = context.packageManager
		val intent = Intent(ACTION_PROVIDER)
		// GET_META_DATA is required; without it metaData is null and every optional field falls
		// back to its default.
		return pm.queryIntentServices(intent, PackageManager.GET_META_DATA)
			.mapNotNull { resolve ->
				val si = resolve.serviceInfo ?: return@mapNotNull null
				// Unexported services are skipped because other apps cannot start or bind them.
				if (!si.exported) return@mapNotNull null
				val meta = si.metaData
				ProviderInfo(
					packageName = si.packageName,
					serviceName = si.name,
					label = meta?.getString(META_LABEL) ?: resolve.loadLabel(pm).toString(),
					priority = if (meta?.containsKey(META_PRIORITY) == true) {
						meta.getInt(META_PRIORITY)
					} else {
						null
					},
					settingsActivity = meta?.getString(META_SETTINGS),
					description = meta?.getString(META_DESCRIPTION),
				)
			}
	}

	fun find(context: Context, packageName: String): ProviderInfo? =
		query(context).firstOrNull { it.packageName == packageName }

	fun openSettings(context: Context, info: ProviderInfo) {
		// Prefers the declared settings activity and otherwise falls back to the launch intent. If
		// neither exists, it returns with nothing opened.
		val intent = info.settingsActivity?.let {
			Intent().setComponent(ComponentName(info.packageName, it))
		} ?: context.packageManager.getLaunchIntentForPackage(info.packageName) ?: return
		// Any failure to start the activity is caught and ignored.
		try {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
		} catch (e: Exception) {
		}
	}
}
