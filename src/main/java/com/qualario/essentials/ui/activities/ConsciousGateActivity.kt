/*
 * The conscious gate over a selected app (extra "package_name"), opened by the accessibility
 * service: the title and message set in the settings (the defaults when blank) and the button to
 * hold for the set delay. A full hold tells the service the app may pass and closes the gate, so
 * the app shows again; back leaves the app for the home screen instead.
 */
package com.qualario.essentials.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.tiles.ScreenOffAccessibilityService
import com.qualario.essentials.ui.features.consciousgate.ConsciousGatePreview
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.AppUtil

class ConsciousGateActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        if (packageName == null) {
            finish()
            return
        }
        val settings = SettingsRepository(this)
        val title = settings.getString(SettingsRepository.KEY_CONSCIOUS_GATE_TITLE).orEmpty()
            .ifBlank { getString(R.string.conscious_gate_default_title) }
        val message = settings.getString(SettingsRepository.KEY_CONSCIOUS_GATE_MESSAGE).orEmpty()
            .ifBlank { getString(R.string.conscious_gate_default_message) }
        val delaySeconds = settings.getInt(SettingsRepository.KEY_CONSCIOUS_GATE_DELAY, 5)
        onBackPressedDispatcher.addCallback(this) {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        setContent {
            EssentialsTheme {
                ConsciousGatePreview(
                    title = title,
                    message = message,
                    appLabel = AppUtil.getAppLabel(this, packageName),
                    packageName = packageName,
                    delaySeconds = delaySeconds,
                    onFinished = {
                        ScreenOffAccessibilityService.instance?.consciousGateHandler?.onPassed(packageName)
                        finish()
                    }
                )
            }
        }
    }

    companion object {
        const val EXTRA_PACKAGE_NAME = "package_name"
    }
}
