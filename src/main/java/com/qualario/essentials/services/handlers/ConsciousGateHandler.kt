/*
 * The conscious gate's side of the accessibility service. When an app that is selected (and
 * switched on) comes to the front while the gate is on, it opens ConsciousGateActivity over it.
 * Holding the gate's button lets that app through (onPassed): it stays open until the user leaves
 * it, or until the reappear time (minutes, 0 for never) has passed while it is still in front,
 * when the gate shows again. Leaving the app ends the pass, so the next opening asks again.
 */
package com.qualario.essentials.services.handlers

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.activities.ConsciousGateActivity
import com.qualario.essentials.viewmodels.MainViewModel

class ConsciousGateHandler(private val context: Context) {

    private val repository = SettingsRepository(context)
    private val handler = Handler(Looper.getMainLooper())
    private var foregroundPackage: String? = null
    private var passedPackage: String? = null

    private val reappear = Runnable {
        val packageName = passedPackage ?: return@Runnable
        passedPackage = null
        if (foregroundPackage == packageName) showGate(packageName)
    }

    fun onForegroundApp(packageName: String) {
        foregroundPackage = packageName
        if (packageName != passedPackage) {
            handler.removeCallbacks(reappear)
            passedPackage = null
            if (isGated(packageName)) showGate(packageName)
        }
    }

    /** The user held the gate over [packageName] for the whole delay. */
    fun onPassed(packageName: String) {
        passedPackage = packageName
        handler.removeCallbacks(reappear)
        val minutes = repository.getInt(SettingsRepository.KEY_CONSCIOUS_GATE_REAPPEAR, 5)
        if (minutes > 0) handler.postDelayed(reappear, minutes * 60_000L)
    }

    private fun isGated(packageName: String): Boolean =
        repository.getBoolean(MainViewModel.KEY_CONSCIOUS_GATE_ENABLED) &&
            repository.getConsciousGateSelectedApps().any { it.packageName == packageName && it.isEnabled }

    private fun showGate(packageName: String) {
        context.startActivity(
            Intent(context, ConsciousGateActivity::class.java)
                .putExtra(ConsciousGateActivity.EXTRA_PACKAGE_NAME, packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }

    fun release() = handler.removeCallbacksAndMessages(null)
}
