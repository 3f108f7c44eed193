/*
 * Runs shell commands as root through `su -c`. A command counts as run when su exits with 0; a
 * device without su runs nothing.
 */
package com.qualario.essentials.utils

import java.io.IOException

object RootUtils {

    /** Runs [command] as root and waits for it; true when it exited with 0. */
    fun runCommand(command: String): Boolean = try {
        ProcessBuilder("su", "-c", command).redirectErrorStream(true).start().waitFor() == 0
    } catch (e: IOException) {
        false
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }
}
