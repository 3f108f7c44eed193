/*
 * A finished process of the Shizuku stand-in, in the shape of Shizuku's IRemoteProcess binder:
 * its standard output and error are what DeviceShellStandIn printed, handed out as file
 * descriptors of temporary files, its standard input goes to a file nobody reads, and it has
 * already exited with the played command's exit code.
 */
package stubs.shizuku

import android.os.ParcelFileDescriptor
import java.io.File
import moe.shizuku.server.IRemoteProcess

class RemoteProcessStandIn(private val result: DeviceShellStandIn.Result) : IRemoteProcess.Stub() {

    override fun getOutputStream(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(tempFile(""), ParcelFileDescriptor.MODE_WRITE_ONLY)

    override fun getInputStream(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(tempFile(result.out), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getErrorStream(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(tempFile(result.err), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun waitFor(): Int = result.exitCode

    override fun exitValue(): Int = result.exitCode

    override fun destroy() {}

    override fun alive(): Boolean = false

    override fun waitForTimeout(timeout: Long, unit: String?): Boolean = true

    private fun tempFile(text: String): File =
        File.createTempFile("shizuku-stand-in", ".txt").apply {
            deleteOnExit()
            writeText(text)
        }
}
