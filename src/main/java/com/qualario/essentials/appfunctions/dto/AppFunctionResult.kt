/*
 * Holds the outcome of an operation: a success flag plus a message.
 */
package com.qualario.essentials.appfunctions.dto

import androidx.appfunctions.AppFunctionSerializable

@AppFunctionSerializable
public data class AppFunctionResult(val success: Boolean, val message: String)
