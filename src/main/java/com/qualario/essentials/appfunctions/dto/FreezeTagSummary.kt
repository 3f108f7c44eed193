/*
 * One freeze tag as listFreezeTags reports it: its id and name, how many apps it holds, and
 * whether all of them are frozen now (false for a tag with no apps).
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
data class FreezeTagSummary(
    val id: String,
    val name: String,
    val appCount: Int,
    val isFrozen: Boolean,
)
