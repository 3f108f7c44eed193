/*
 * The rules the watch jobs rest on: which eSIM activation codes WatchEsimHandoff accepts (the LPA
 * form, the server address, lengths, the confirmation-code flag), when the companion app counts as
 * there, and which paired watches the eSIM installer supports.
 */
package com.qualario.essentials.watch

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.utils.WatchEsimHandoff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric, so the package manager and shared preferences used below are the
 * shadowed, in-memory ones.
 */
@RunWith(RobolectricTestRunner::class)
class WatchRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun activationCodesFollowTheLpaForm() {
        // Spaces around the code are trimmed, and the form without the LPA: prefix is accepted;
        // the address keeps its port.
        val plain = WatchEsimHandoff.parse("  1\$smdp.example.com:8443\$AB-12  ")!!
        assertEquals("smdp.example.com:8443", plain.address)
        assertFalse(plain.needsConfirmationCode)
        // A fifth field of 1 sets the confirmation flag, and the payload is the whole code as
        // given, prefix included.
        val confirm = WatchEsimHandoff.parse("LPA:1\$smdp.example.com\$AB-12\$1.3.6\$1")!!
        assertTrue(confirm.needsConfirmationCode)
        assertEquals("LPA:1\$smdp.example.com\$AB-12\$1.3.6\$1", confirm.payload)

        // One case per rule: a version other than 1, a lower-case id, a path, a port above 65535,
        // and two codes that are too long.
        for (bad in listOf(
            null, "", "2\$smdp.example.com\$AB", "1\$smdp.example.com\$ab-12", // version, lower-case id
            "1\$smdp.example.com/path\$AB", "1\$smdp.example.com:70000\$AB", // a path, a port out of range
            "1\$" + "a".repeat(250) + "\$AB-12", "LPA:" + "1\$" + "a".repeat(260) + "\$AB" // too long
        )) {
            // Each bad code must give null rather than throw, and passing it as the message names
            // the case that failed.
            assertNull(bad, WatchEsimHandoff.parse(bad))
        }
    }

    @Test
    fun companionCountsOnlyWhenItsActivityIsEnabledAndExported() {
        // Before the companion package is installed, the check is false.
        assertFalse(WatchEsimHandoff.isCompanionAvailable(app))
        val appInfo = ApplicationInfo().apply { packageName = WatchEsimHandoff.COMPANION_PACKAGE; enabled = true }
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = WatchEsimHandoff.COMPANION_PACKAGE; applicationInfo = appInfo }
        )
        val activity = ActivityInfo().apply {
            packageName = WatchEsimHandoff.COMPANION_PACKAGE
            name = "com.google.android.apps.wear.companion.core.application.RootActivity"
            applicationInfo = appInfo
            // The activity starts out enabled but not exported, to show that being present and
            // enabled is not enough.
            exported = false
            enabled = true
        }
        shadowOf(app.packageManager).addOrUpdateActivity(activity)
        assertFalse(WatchEsimHandoff.isCompanionAvailable(app))
        // The activity is re-added with the same component, so flipping exported on the same
        // object replaces the earlier entry.
        shadowOf(app.packageManager).addOrUpdateActivity(activity.apply { exported = true })
        assertTrue(WatchEsimHandoff.isCompanionAvailable(app))
        // The handoff intent is explicit: its component is the companion's root activity.
        assertEquals(
            ComponentName(WatchEsimHandoff.COMPANION_PACKAGE, activity.name),
            WatchEsimHandoff.createIntent(WatchEsimHandoff.parse("1\$a.example\$X")!!).component
        )
    }

    @Test
    fun esimInstallerSupportsOnlyPixelWatches() {
        // The feature is looked up by its registry name; the !! fails the test if that name
        // changes.
        val installer = FeatureRegistry.find("Watch eSIM Installer")!!
        // The file name and the watch_node_name key must match what the support check reads.
        val prefs = app.getSharedPreferences("essentials_prefs", 0)
        // With no stored watch name, the device is not supported.
        assertFalse(installer.isDeviceSupported(app))
        prefs.edit().putString("watch_node_name", "Galaxy Watch6").commit()
        assertFalse(installer.isDeviceSupported(app))
        // An upper-case spelling inside a longer name still passes, so the match does not depend
        // on letter case.
        prefs.edit().putString("watch_node_name", "Google PIXEL Watch 3").commit()
        assertTrue(installer.isDeviceSupported(app))
    }
}
