/*
 * Names of the priority groups that items are ordered by; a provider app's items share one group
 * per package.
 */
package com.qualario.essentials.island.model

object IslandPriorityEntries {
    fun providerId(packageName: String): String = "provider:$packageName"
}
