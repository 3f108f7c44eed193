/*
 * Handles launcher shortcuts that open an app by package name, and the system's shortcut-creation
 * request. For a creation request it shows a hint and opens AppFreezingActivity. For a launch it
 * shows an empty themed screen, unfreezes the app through FreezeManager if needed, starts the app
 * from a background coroutine and then closes itself. Without a package name it closes at once.
 */
package com.qualario.essentials

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.qualario.essentials.ui.activities.AppFreezingActivity
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.FreezeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutHandlerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A creation request is answered by sending the user to the freezing screen; no shortcut
        // result is returned from here.
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            // Show a hint toast and open the freezing screen
            Toast.makeText(this, R.string.shortcut_creation_hint_toast, Toast.LENGTH_LONG).show()

            val settingsIntent = Intent(this, AppFreezingActivity::class.java)
            startActivity(settingsIntent)
            finish()
            return
        }

        // The "package_name" extra names the app the shortcut should start.
        val packageName = intent.getStringExtra("package_name")

        if (packageName != null) {
            // An empty full-screen surface in the app theme fills the window while the background
            // work runs.
            setContent {
                EssentialsTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                    }
                }
            }

            // Immediate action on IO thread
            CoroutineScope(Dispatchers.IO).launch {
                val isFrozen = FreezeManager.isAppFrozen(this@ShortcutHandlerActivity, packageName)

                // Only a frozen app is unfrozen and given the 500 ms pause; an app that is not
                // frozen launches with no delay.
                if (isFrozen) {
                    FreezeManager.unfreezeApp(this@ShortcutHandlerActivity, packageName)
                    // Wait briefly before bringing the app to the foreground
                    delay(500)
                }

                val launchIntent =
                    packageManager.getLaunchIntentForPackage(packageName)
                // A null launch intent means the package has no launchable activity or is not
                // installed, which is reported as uninstalled.
                if (launchIntent != null) {
                    // NEW_TASK lets the app start in its own task, apart from this short-lived
                    // activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(launchIntent)
                } else {
                    // The toast is shown on the main thread, so the coroutine switches context
                    // only for this message.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ShortcutHandlerActivity, R.string.error_app_uninstalled, Toast.LENGTH_SHORT).show()
                    }
                }
                // Closes in both cases, after the launch or the error toast.
                finish()
            }
        } else {
            finish()
        }
    }
}
