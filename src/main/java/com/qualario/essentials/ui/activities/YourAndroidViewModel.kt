/*
 * Exports the device's user-installed and updated system apps as a pretty-printed JSON backup to a
 * document the user picked. The ViewModel starts a coroutine that raises a busy flag, gathers
 * package metadata and device details on the IO dispatcher, and writes the result through the
 * content resolver. Back on the main thread it clears the flag and shows a success or failure
 * toast.
 */
package com.qualario.essentials.ui.activities

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.qualario.essentials.R
import com.qualario.essentials.domain.model.AppBackupItem
import com.qualario.essentials.domain.model.AppListBackup
import com.qualario.essentials.domain.model.DeviceBackupInfo
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class YourAndroidViewModel : ViewModel() {
    /**
     * A plain flag held by the ViewModel, so it keeps its value across configuration changes that
     * recreate the activity.
     */
    var hasRunStartupAnimation = false

    /**
     * Compose state that is true only while an export runs; it is reset after the work finishes,
     * whether it succeeded or failed.
     */
    val isExportingAppList: MutableState<Boolean> = mutableStateOf(false)

    fun exportAppList(context: Context, uri: Uri) {
        viewModelScope.launch {
            isExportingAppList.value = true
            // The package queries and file write run off the main thread, and the block's Boolean
            // becomes the outcome shown to the user.
            val result = withContext(Dispatchers.IO) {
                try {
                    val packageManager = context.packageManager
                    val packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)

                    // Keep user-installed apps and updated system apps
                    val downloadedApps = packages.filter { pkg ->
                        val appInfo = pkg.applicationInfo
                        // A package is kept if it is not a system app, or if it is a system app
                        // that has been updated. A preinstalled app that was never updated is
                        // dropped, and so is any package without application info.
                        appInfo != null && ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
                                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    }

                    val appBackupItems = downloadedApps.map { packageInfo ->
                        val appInfo = packageInfo.applicationInfo
                        val appName =
                            if (appInfo != null) packageManager.getApplicationLabel(appInfo)
                                .toString() else packageInfo.packageName

                        // The installer stays null when the lookup throws, for example when the
                        // package was removed during the scan.
                        var installerSource: String? = null
                        try {
                            // Android 11 (API 30) and later read the installer from the install
                            // source info; older versions use the single-call lookup.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val sourceInfo =
                                    packageManager.getInstallSourceInfo(packageInfo.packageName)
                                installerSource = sourceInfo.installingPackageName
                            } else {
                                @Suppress("DEPRECATION")
                                installerSource =
                                    packageManager.getInstallerPackageName(packageInfo.packageName)
                            }
                        } catch (e: Exception) {
                            // Installer is unknown; leave it null
                        }

                        // A missing version name becomes an empty string. The version code is the
                        // long form, which also holds the major version on newer releases.
                        AppBackupItem(
                            name = appName,
                            packageName = packageInfo.packageName,
                            versionName = packageInfo.versionName ?: "",
                            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
                            firstInstallTime = packageInfo.firstInstallTime,
                            lastUpdateTime = packageInfo.lastUpdateTime,
                            installerSource = installerSource,
                            minSdkVersion = appInfo?.minSdkVersion,
                            targetSdkVersion = appInfo?.targetSdkVersion
                        )
                    }.sortedBy { it.name.lowercase(Locale.getDefault()) }

                    val timestamp = System.currentTimeMillis()
                    // The timestamp is formatted in the device's local time zone and default
                    // locale.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    val deviceInfo = DeviceBackupInfo(
                        manufacturer = Build.MANUFACTURER,
                        brand = Build.BRAND,
                        model = Build.MODEL,
                        device = Build.DEVICE,
                        product = Build.PRODUCT,
                        androidVersion = Build.VERSION.RELEASE,
                        sdkVersion = Build.VERSION.SDK_INT,
                        timestamp = timestamp,
                        formattedDate = dateFormat.format(Date(timestamp))
                    )

                    // totalApps always equals the number of entries in apps.
                    val backup = AppListBackup(
                        deviceInfo = deviceInfo,
                        totalApps = appBackupItems.size,
                        apps = appBackupItems
                    )

                    // use closes the writer and then the stream, even if Gson throws partway
                    // through writing; a stream that cannot be opened is a failure too.
                    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                        OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                            val gson = GsonBuilder().setPrettyPrinting().create()
                            gson.toJson(backup, writer)
                        }
                    } ?: throw java.io.FileNotFoundException(uri.toString())
                    true
                } catch (e: Exception) {
                    // Any exception during collection or writing turns the whole export into a
                    // failure result.
                    false
                }
            }

            // Runs back on viewModelScope's main-thread context, so updating the state and showing
            // the toast here is allowed.
            isExportingAppList.value = false
            val messageId =
                if (result) R.string.msg_backup_app_list_success else R.string.msg_backup_app_list_failed
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
        }
    }
}
