/*
 * Returns the foreground app's package name by trying three accessibility sources in turn, keeping
 * the first non-null one.
 */
package com.qualario.essentials.services.tiles

import android.view.accessibility.AccessibilityWindowInfo

// Resolve the active package 
fun ScreenOffAccessibilityService.resolveActivePackage(): String? {
    return try {
        // Check the focused application window 
        val accServWin = windows?.find { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.isFocused }
        val pkgFromWin = accServWin?.root?.packageName?.toString()
        if (pkgFromWin != null) return pkgFromWin

        // Check active window root 
        val rootNodePkg = rootInActiveWindow?.packageName?.toString()
        if (rootNodePkg != null) return rootNodePkg

        // Iterate windows as fallback
        val rootWinsPkg = windows?.find { it.isFocused }?.root?.packageName?.toString()
        if (rootWinsPkg != null) return rootWinsPkg

        null
    } catch (e: Exception) {
        null
    }
}
