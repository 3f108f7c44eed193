/*
 * An eSIM activation code that WatchEsimHandoff.parse accepted: the code as entered (payload), the
 * SM-DP+ server address it names, and whether the carrier also asks for a confirmation code (the
 * trailing "$1" of the LPA string). It holds values only.
 */
package com.qualario.essentials.utils

data class EsimActivationCode(
    val payload: String,
    val address: String,
    val needsConfirmationCode: Boolean
)
