/*
 * The rules the update jobs rest on: which manifest entry the app's own check offers (stable, or
 * beta only with pre-releases on and a higher versionCode), when a release tag is newer than an
 * installed version name, and which APK of a release is installed.
 */
package com.qualario.essentials.updates

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.UpdateRepository
import com.qualario.essentials.domain.model.github.Release
import com.qualario.essentials.viewmodels.AppUpdatesViewModel.Companion.isNewerVersion
import com.qualario.essentials.viewmodels.AppUpdatesViewModel.Companion.pickApkAsset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.http.WebStandIn

/**
 * Checks the update rules directly, without any screen. offered writes a manifest to `web` with a
 * stable entry at versionCode 40 and a beta entry at a chosen code. It then runs
 * UpdateRepository.checkForUpdates with installed version 1.0 and returns the offered version
 * name, or null when nothing is offered. isNewerVersion and pickApkAsset are companion functions
 * of AppUpdatesViewModel, called here with tag strings, asset lists and ABI lists.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val web = WebStandIn()

    @After
    fun closeWeb() = web.close()

    /**
     * The manifest is rewritten on each call, so the three cases of one test don't affect each
     * other; runBlocking waits for the suspend check.
     */
    private fun offered(betaCode: Int, preReleases: Boolean): String? {
        web.manifest(
            """{"stable": {"version": "2.0", "versionCode": 40}, "beta": {"version": "2.1-beta", "versionCode": $betaCode}}"""
        )
        return runBlocking { UpdateRepository().checkForUpdates(context, preReleases, "1.0") }?.versionName
    }

    @Test
    fun betaCountsOnlyWithPreReleasesAndAHigherVersionCode() {
        // Beta 41 beats stable 40 but is skipped without pre-releases. With them it wins. At 40,
        // equal to stable, stable is offered again.
        assertEquals("2.0", offered(betaCode = 41, preReleases = false))
        assertEquals("2.1-beta", offered(betaCode = 41, preReleases = true))
        assertEquals("2.0", offered(betaCode = 40, preReleases = true))
    }

    @Test
    fun aReleaseTagIsNewerByItsNumbersThenByItsSuffix() {
        // Parts compare as numbers, so 10 beats 9 although "1.10" sorts before "1.9" as text; v
        // and release- prefixes don't stop the comparison, and v1.2 counts as equal to 1.2.0.
        assertTrue(isNewerVersion("v1.10.0", "1.9.2"))
        assertTrue(isNewerVersion("release-2", "1.9"))
        assertFalse(isNewerVersion("v1.2", "1.2.0"))
        assertFalse(isNewerVersion("1.2.0", "1.3.0 (45)"))
        // A release is newer than its own beta, a beta is not newer than its release, and beta.2
        // beats beta.1.
        assertTrue(isNewerVersion("1.3.0", "1.3.0-beta.2"))
        assertFalse(isNewerVersion("1.3.0-beta.1", "1.3.0"))
        assertTrue(isNewerVersion("1.3.0-beta.2", "1.3.0-beta.1"))
        // A tag with no numbers is not newer.
        assertFalse(isNewerVersion("nightly", "1.0"))
    }

    @Test
    fun theApkForTheDeviceIsPicked() {
        fun assets(vararg names: String) = names.map { Release.Asset(it, "https://github.com/a/b/releases/download/v1/$it") }
        val split = assets("app-x86_64.apk", "app-arm64-v8a.apk", "app-universal.apk", "app.aab")
        // The first of the device's ABIs that has a matching split wins. With no match the
        // universal APK is taken, and otherwise the plain app.apk over another ABI's split. A
        // release holding only an .aab and a text file gives null.
        assertEquals("app-arm64-v8a.apk", pickApkAsset(split, listOf("arm64-v8a", "armeabi-v7a"))?.name)
        assertEquals("app-universal.apk", pickApkAsset(split, listOf("x86"))?.name)
        assertEquals("app.apk", pickApkAsset(assets("app-x86.apk", "app.apk"), listOf("arm64-v8a"))?.name)
        assertNull(pickApkAsset(assets("app.aab", "notes.txt"), listOf("arm64-v8a")))
    }
}
