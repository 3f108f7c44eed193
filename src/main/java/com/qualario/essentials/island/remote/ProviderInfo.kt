/*
 * Describes one discovered provider service. component rebuilds its ComponentName from the package
 * and service names on every access.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName

class ProviderInfo(
	val packageName: String,
	val serviceName: String,
	val label: String,
	/** null when the provider declares no priority. */
	val priority: Int?,
	val settingsActivity: String?,
	val description: String?,
) {
	val component: ComponentName
		get() = ComponentName(packageName, serviceName)
}
