/*
 * Plays the device's shell for the Shizuku stand-in: it runs nothing on this machine but applies
 * each command to what the Robolectric device holds, and prints and exits as the device's tools do.
 *   settings put|get|delete global|secure|system  -> the app's real Settings provider
 *   pm grant|revoke                                -> the package manager and the app's permissions
 *   pm disable-user|disable|enable|suspend|unsuspend, pm list packages [-d|-e|-s|-3]
 *   appops set <pkg> <op> <mode>                   -> AppOpsManager (overlay permission included)
 *   am set-standby-bucket|get-standby-bucket       -> UsageStatsManager
 *   am crash <pkg>                                 -> nothing to crash here; only recorded
 *   dumpsys tethering                              -> the tethered clients a test has set
 *   dumpsys batterystats --reset                   -> no battery history here; only recorded
 *   ls <dir>, echo <text> > <file>                 -> the device's own files a test has put in
 *                                                     [deviceFiles] (sysfs nodes such as LEDs);
 *                                                     echo writes only a file that exists
 *   cmd overlay enable|disable|list                -> overlays installed in the package manager;
 *                                                     their enabled state is kept here, as the
 *                                                     Robolectric device has no overlay manager
 *   cmd power set-mode 0|1                         -> battery saver (power manager, low_power)
 *   cmd wallpaper set-dim-amount <0..1>            -> no dim store here; only checked and recorded
 *   cmd statusbar send-disable-flag <flag>...|none -> the status bar's disable flags, kept here
 *                                                     (the Robolectric device has no status bar)
 * Commands join with `;`, `&&` and `||`; `--user <id>` is accepted and ignored (one user). Anything
 * else, pipes included, fails with exit code 127 and says that the stand-in does not play it.
 */
package stubs.shizuku

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class DeviceShellStandIn(private val context: Context) {

    /** What a played command printed and how it exited. */
    class Result(val exitCode: Int, val out: String, val err: String)

    private class Failure(val exitCode: Int, message: String) : Exception(message)

    private val overlaysEnabled = ConcurrentHashMap<String, Boolean>()

    /** The hotspot's clients (MAC addresses); the Robolectric device has no tethering of its own. */
    @Volatile
    var tetheredClients: List<String> = emptyList()
    /** The phone's own files (sysfs nodes), path to content; the Robolectric device has none. */
    val deviceFiles = ConcurrentHashMap<String, String>()
    /** What `cmd statusbar send-disable-flag` disabled last (empty after `none`). */
    @Volatile
    var statusBarDisableFlags: Set<String> = emptySet()
        private set
    private val pm: PackageManager get() = context.packageManager

    /** Plays [script] (what `sh -c` would get) and returns its output and last exit code. */
    @Synchronized
    fun run(script: String): Result {
        val out = StringBuilder()
        val err = StringBuilder()
        var exitCode = 0
        var operator = ";"
        for (part in split(tokenize(script))) {
            if (part.size == 1 && part[0] in OPERATORS) {
                operator = part[0]
                continue
            }
            if (operator == "&&" && exitCode != 0 || operator == "||" && exitCode == 0) continue
            exitCode = try {
                out.append(play(part.filterUser()))
                0
            } catch (e: Failure) {
                err.append(e.message).append('\n')
                e.exitCode
            } catch (e: Exception) {
                err.append("Exception occurred while executing '${part.getOrNull(1)}':\n").append(e).append('\n')
                255
            }
        }
        return Result(exitCode, out.toString(), err.toString())
    }

    private fun play(args: List<String>): String = when (args.firstOrNull()) {
        "settings" -> settings(args.drop(1))
        "pm" -> packages(args.drop(1))
        "appops" -> appOps(args.drop(1))
        "am" -> activities(args.drop(1))
        "cmd" -> when (args.getOrNull(1)) {
            "overlay" -> overlays(args.drop(2))
            "power" -> power(args.drop(2))
            "wallpaper" -> wallpaper(args.drop(2))
            "statusbar" -> statusBar(args.drop(2))
            else -> notPlayed(args)
        }
        "dumpsys" -> when {
            args.getOrNull(1) == "tethering" -> tethering()
            args.drop(1) == listOf("batterystats", "--reset") -> "Battery stats reset.\n"
            else -> notPlayed(args)
        }
        "ls" -> list(args.getOrElse(1) { "." })
        "echo" -> if (args.size >= 4 && args[args.size - 2] == ">") write(args.last(), args.subList(1, args.size - 2)) else notPlayed(args)
        else -> notPlayed(args)
    }

    /** The names directly under [dir] among [deviceFiles], one a line, sorted as ls sorts them. */
    private fun list(dir: String): String {
        val prefix = dir.trimEnd('/') + "/"
        val names = deviceFiles.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).substringBefore('/') }
        if (names.isEmpty()) throw Failure(1, "ls: $dir: No such file or directory")
        return names.toSortedSet().joinToString("") { "$it\n" }
    }

    private fun write(path: String, words: List<String>): String {
        if (!deviceFiles.containsKey(path)) throw Failure(1, "sh: $path: No such file or directory")
        deviceFiles[path] = words.joinToString(" ")
        return ""
    }

    /** The tethering service's dump: its client section, one line per tethered device. */
    private fun tethering(): String = buildString {
        append("Tethering:\n  Client Information:\n")
        if (tetheredClients.isEmpty()) append("    <empty>\n")
        tetheredClients.forEach { append("    {").append("client: /").append(it).append("}\n") }
    }

    private fun settings(args: List<String>): String {
        val (verb, table, key) = args.take(3).let { it + List(3 - it.size) { "" } }
        val resolver = context.contentResolver
        val read: () -> String? = {
            when (table) {
                "global" -> Settings.Global.getString(resolver, key)
                "secure" -> Settings.Secure.getString(resolver, key)
                "system" -> Settings.System.getString(resolver, key)
                else -> throw Failure(1, "Invalid namespace '$table'")
            }
        }
        val write: (String?) -> Unit = { value ->
            when (table) {
                "global" -> Settings.Global.putString(resolver, key, value)
                "secure" -> Settings.Secure.putString(resolver, key, value)
                "system" -> Settings.System.putString(resolver, key, value)
                else -> throw Failure(1, "Invalid namespace '$table'")
            }
        }
        return when (verb) {
            "get" -> "${read()}\n"
            "put" -> {
                write(args.getOrNull(3) ?: throw Failure(1, "Value required"))
                ""
            }
            "delete" -> {
                val had = read() != null
                write(null)
                "Deleted ${if (had) 1 else 0} rows\n"
            }
            else -> notPlayed(listOf("settings") + args)
        }
    }

    private fun packages(args: List<String>): String {
        val pkg = args.getOrNull(1).orEmpty()
        return when (args.firstOrNull()) {
            "grant", "revoke" -> {
                val permission = args.getOrNull(2) ?: throw Failure(1, "Error: no permission specified")
                val grant = args[0] == "grant"
                if (grant) {
                    pm.grantRuntimePermission(pkg, permission, Process.myUserHandle())
                } else {
                    pm.revokeRuntimePermission(pkg, permission, Process.myUserHandle())
                }
                if (pkg == context.packageName) {
                    val app = shadowOf(context.applicationContext as Application)
                    if (grant) app.grantPermissions(permission) else app.denyPermissions(permission)
                }
                ""
            }
            "disable-user" -> setEnabled(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, "disabled-user")
            "disable" -> setEnabled(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, "disabled")
            "enable" -> setEnabled(pkg, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, "enabled")
            "suspend", "unsuspend" -> {
                val suspend = args[0] == "suspend"
                requireInstalled(pkg)
                val failed = pm.setPackagesSuspended(arrayOf(pkg), suspend, null, null, null as String?)
                if (!failed.isNullOrEmpty()) throw Failure(1, "Could not ${args[0]} $pkg")
                "Package $pkg new suspended state: $suspend\n"
            }
            "list" -> listPackages(args.drop(2).toSet())
            else -> notPlayed(listOf("pm") + args)
        }
    }

    private fun setEnabled(pkg: String, state: Int, name: String): String {
        requireInstalled(pkg)
        pm.setApplicationEnabledSetting(pkg, state, 0)
        return "Package $pkg new state: $name\n"
    }

    private fun listPackages(options: Set<String>): String =
        pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS).filter { info ->
            val enabled = pm.getApplicationEnabledSetting(info.packageName).let {
                it == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || it == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }
            val system = info.flags and ApplicationInfo.FLAG_SYSTEM != 0
            ("-d" !in options || !enabled) && ("-e" !in options || enabled) &&
                ("-s" !in options || system) && ("-3" !in options || !system)
        }.map { "package:${it.packageName}\n" }.sorted().joinToString("")

    private fun appOps(args: List<String>): String {
        if (args.firstOrNull() != "set" || args.size < 4) return notPlayed(listOf("appops") + args)
        val (pkg, opName, modeName) = Triple(args[1], args[2], args[3])
        val op = if (opName.startsWith("android:")) AppOpsManager.strOpToOp(opName) else AppOpsManager.strDebugOpToOp(opName)
        val mode = MODES[modeName] ?: modeName.toIntOrNull() ?: throw Failure(255, "Error: Mode $modeName is not valid")
        val uid = requireInstalled(pkg).uid
        context.getSystemService(AppOpsManager::class.java)!!.setMode(op, uid, pkg, mode)
        if (op == AppOpsManager.OP_SYSTEM_ALERT_WINDOW && pkg == context.packageName) {
            ShadowSettings.setCanDrawOverlays(mode == AppOpsManager.MODE_ALLOWED)
        }
        return ""
    }

    private fun activities(args: List<String>): String {
        val pkg = args.getOrNull(1).orEmpty()
        val usageStats = context.getSystemService(UsageStatsManager::class.java)!!
        return when (args.firstOrNull()) {
            "set-standby-bucket" -> {
                requireInstalled(pkg)
                val name = args.getOrNull(2).orEmpty()
                val bucket = BUCKETS[name] ?: name.toIntOrNull() ?: throw Failure(255, "Error: bucket $name is not valid")
                usageStats.setAppStandbyBucket(pkg, bucket)
                ""
            }
            "get-standby-bucket" -> "${usageStats.getAppStandbyBucket(requireInstalled(pkg).packageName)}\n"
            "crash" -> ""
            else -> notPlayed(listOf("am") + args)
        }
    }

    private fun overlays(args: List<String>): String {
        val installed = pm.getInstalledPackages(0).filter { it.overlayTarget != null }
        return when (args.firstOrNull()) {
            "enable", "disable" -> {
                val pkg = args.getOrNull(1).orEmpty()
                if (installed.none { it.packageName == pkg }) throw Failure(1, "Error: Unable to ${args[0]} overlay: $pkg")
                overlaysEnabled[pkg] = args[0] == "enable"
                ""
            }
            "list" -> installed
                .filter { args.size < 2 || it.overlayTarget == args[1] || it.packageName == args[1] }
                .groupBy { it.overlayTarget }
                .entries.joinToString("") { (target, overlays) ->
                    "$target\n" + overlays.joinToString("") {
                        (if (overlaysEnabled[it.packageName] == true) "[x] " else "[ ] ") + it.packageName + "\n"
                    } + "\n"
                }
            else -> notPlayed(listOf("cmd", "overlay") + args)
        }
    }

    /** Battery saver on the device's power manager and its global setting. */
    private fun power(args: List<String>): String {
        val mode = args.getOrNull(1)?.toIntOrNull()
        if (args.firstOrNull() != "set-mode" || mode !in 0..1) return notPlayed(listOf("cmd", "power") + args)
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(mode == 1)
        Settings.Global.putInt(context.contentResolver, "low_power", mode!!)
        return ""
    }

    /** The wallpaper's dim amount (0 to 1); the Robolectric device keeps none, so it is only checked. */
    private fun wallpaper(args: List<String>): String {
        val amount = args.getOrNull(1)?.toFloatOrNull()
        if (args.firstOrNull() != "set-dim-amount" || amount == null) return notPlayed(listOf("cmd", "wallpaper") + args)
        if (amount !in 0f..1f) throw Failure(255, "Error: dim amount must be 0 to 1")
        return ""
    }

    /** Keeps the flags that the status bar is told to disable; `none` enables everything again. */
    private fun statusBar(args: List<String>): String {
        if (args.firstOrNull() != "send-disable-flag") return notPlayed(listOf("cmd", "statusbar") + args)
        statusBarDisableFlags = args.drop(1).toSet() - "none"
        return ""
    }

    private fun requireInstalled(pkg: String): ApplicationInfo = try {
        pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS)
    } catch (e: PackageManager.NameNotFoundException) {
        throw Failure(255, "Error: Unknown package: $pkg")
    }

    private fun notPlayed(args: List<String>): Nothing =
        throw Failure(127, "sh: not played by the Shizuku stand-in: ${args.joinToString(" ")}")

    /** Words of [script], quotes removed; `;`, `&&`, `||`, `|` and `&` stand as words of their own. */
    private fun tokenize(script: String): List<String> {
        val words = mutableListOf<String>()
        val word = StringBuilder()
        var quote: Char? = null
        var started = false
        var i = 0
        fun flush() {
            if (started) words += word.toString()
            word.clear()
            started = false
        }
        while (i < script.length) {
            val c = script[i]
            when {
                quote != null -> if (c == quote) quote = null else word.append(c)
                c == '\'' || c == '"' -> {
                    quote = c
                    started = true
                }
                c.isWhitespace() && c != '\n' -> flush()
                c == ';' || c == '\n' || c == '&' || c == '|' -> {
                    flush()
                    val doubled = (c == '&' || c == '|') && script.getOrNull(i + 1) == c
                    words += if (doubled) "$c$c" else if (c == '\n') ";" else "$c"
                    if (doubled) i++
                }
                else -> {
                    word.append(c)
                    started = true
                }
            }
            i++
        }
        flush()
        return words
    }

    /** Commands and the operators between them, each a list; a pipe or `&` is not played. */
    private fun split(words: List<String>): List<List<String>> {
        val parts = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        for (w in words) {
            if (w == "|" || w == "&") return listOf(listOf("sh", "(pipes and background jobs)"))
            if (w in OPERATORS) {
                if (current.isNotEmpty()) parts += current
                parts += listOf(w)
                current = mutableListOf()
            } else {
                current += w
            }
        }
        if (current.isNotEmpty()) parts += current
        return parts
    }

    private fun List<String>.filterUser(): List<String> =
        filterIndexed { i, w -> w != "--user" && getOrNull(i - 1) != "--user" }

    private companion object {
        val OPERATORS = setOf(";", "&&", "||")
        val MODES = mapOf(
            "allow" to AppOpsManager.MODE_ALLOWED,
            "ignore" to AppOpsManager.MODE_IGNORED,
            "deny" to AppOpsManager.MODE_ERRORED,
            "default" to AppOpsManager.MODE_DEFAULT,
            "foreground" to AppOpsManager.MODE_FOREGROUND
        )
        val BUCKETS = mapOf(
            "active" to UsageStatsManager.STANDBY_BUCKET_ACTIVE,
            "working_set" to UsageStatsManager.STANDBY_BUCKET_WORKING_SET,
            "frequent" to UsageStatsManager.STANDBY_BUCKET_FREQUENT,
            "rare" to UsageStatsManager.STANDBY_BUCKET_RARE,
            "restricted" to UsageStatsManager.STANDBY_BUCKET_RESTRICTED
        )
    }
}
