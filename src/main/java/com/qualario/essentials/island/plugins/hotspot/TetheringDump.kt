/*
 * Reads the connected-client count out of a text tethering dump, using the lines that follow the
 * "Client Information:" header.
 */
package com.qualario.essentials.island.plugins.hotspot

/** Parses the connected client count from a tethering dump. */
internal object TetheringDump {

    /**
     * Counts attached clients from the "Client Information:" section of
     * the dump. Returns null when the section is missing.
     */
    fun clientCount(dump: String): Int? {
        val lines = dump.lineSequence().toList()
        val header = lines.indexOfFirst { it.trim() == "Client Information:" }
        if (header < 0) return null
        var count = 0
        // Lines starting with "{" and "<empty>" lines continue the section, and any other line
        // ends it. For example, a header followed by a line with two "client: /" matches, then
        // "<empty>", gives 2. A header followed directly by another line gives 0.
        for (line in lines.drop(header + 1)) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("{") ->
                    count += "client: /".toRegex().findAll(line).count()
                trimmed == "<empty>" -> continue
                else -> break
            }
        }
        return count
    }
}
