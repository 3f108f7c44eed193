/*
 * Opens an app through Shut-Up! from its launcher shortcut (extra "package_name"): a loading
 * screen in the app theme, then, off the main thread, the app is unfrozen if auto-archive froze it,
 * its Shut-Up! settings are applied through the running accessibility service (so the app starts
 * with them already in place), and the app is started. Closes itself afterwards, and at once
 * without a package name.
 */
package com.qualario.essentials

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.utils.FreezeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShutUpShortcutActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        if (packageName == null) {
            finish()
            return
        }
        setContent(content = shutUpShortcutContent)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                if (FreezeManager.isAppFrozen(this@ShutUpShortcutActivity, packageName)) {
                    FreezeManager.unfreezeApp(this@ShutUpShortcutActivity, packageName)
                }
            }
            ScreenOffAccessibilityService.instance?.appFlowHandler?.onForegroundApp(packageName)
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            if (launch != null) {
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                Toast.makeText(this@ShutUpShortcutActivity, R.string.error_app_uninstalled, Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    companion object {
        const val EXTRA_PACKAGE_NAME = "package_name"
    }
}
