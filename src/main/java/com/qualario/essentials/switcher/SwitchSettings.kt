/*
 * The rules of the settings transfer's data: `sha` is the lowercase hex SHA-256 that the header
 * carries and the receiver checks; `clean` turns a settings export (SettingsRepository's format)
 * into the bytes that travel, without the settings that must not leave a phone: access tokens and
 * permission states, as the transfer screen tells the user. Input that is not such an export
 * throws, and the transfer fails.
 */
package com.qualario.essentials.switcher

import com.google.gson.JsonParser
import java.security.MessageDigest

object SwitchSettings {

    fun sha(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun clean(json: String): ByteArray {
        val root = JsonParser.parseString(json).asJsonObject
        val settings = root.getAsJsonObject("settings")
        settings.keySet().filter { "token" in it || "permission" in it }.forEach { settings.remove(it) }
        return root.toString().toByteArray(Charsets.UTF_8)
    }
}
