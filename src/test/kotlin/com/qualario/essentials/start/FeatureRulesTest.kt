/*
 * The rules the feature list rests on: search relevance and filtering, a feature's supported and
 * switchable state, and the favourites' order.
 */
package com.qualario.essentials.start

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.domain.model.SearchResult.MatchType
import com.qualario.essentials.domain.registry.FeatureRegistry
import com.qualario.essentials.domain.registry.SearchRegistry
import com.qualario.essentials.viewmodels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Under Robolectric the registries, the view model and the settings read a simulated device, whose
 * manufacturer, secure settings and app ops these tests change through shadows.
 */
@RunWith(RobolectricTestRunner::class)
class FeatureRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun searchRanksTitleMatchesFirstAndHidesUnsupportedFeatures() {
        val results = SearchRegistry.search(app, "island", enableUnsupported = false, showLegacy = false)
        assertEquals("Island", results.first().feature.id)
        assertEquals(MatchType.TITLE_EXACT, results.first().matchType)
        // Comparing the match types' ordinals with their sorted copy asserts that results come in
        // ascending ordinal order, with the exact title match first.
        assertEquals(results.map { it.matchType.ordinal }.sorted(), results.map { it.matchType.ordinal })
        // A query of only a space finds nothing, even with unsupported and legacy features
        // allowed.
        assertTrue(SearchRegistry.search(app, " ", enableUnsupported = true, showLegacy = true).isEmpty())

        // no Hilight lights on this device: the feature is found only with unsupported ones shown
        val hilight = FeatureRegistry.find("Hilight")!!
        // The positional flags are enableUnsupported then showLegacy, so only the second call lets
        // the unsupported Hilight through; === checks for the registry's own instance.
        assertFalse(SearchRegistry.search(app, "hilight", false, false).any { it.feature === hilight })
        assertTrue(SearchRegistry.search(app, "hilight", true, false).any { it.feature === hilight })
    }

    @Test
    fun supportAndSwitchGatesFollowTheDeviceAndPermissions() {
        val vm = MainViewModel(app)
        val pocket = FeatureRegistry.find("Pocket mode")!!
        assertTrue(pocket.isDeviceSupported(app))
        // Pocket mode is supported under the default manufacturer and stops being supported once
        // the manufacturer reads Google.
        ShadowBuild.setManufacturer("Google")
        assertFalse(pocket.isDeviceSupported(app))

        val duo = FeatureRegistry.find("Duo")!!
        // Duo's switch stays disabled until the secure list of enabled accessibility services
        // names a service of this package and check runs again.
        vm.check(app)
        assertFalse(duo.isToggleEnabled(vm, app))
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.Service"
        )
        vm.check(app)
        assertTrue(duo.isToggleEnabled(vm, app))
    }

    @Test
    fun consciousGateWithUsageAccessStillNeedsAccessibility() {
        // Usage access is both chosen and granted through app ops, yet the conscious gate's switch
        // stays disabled while no accessibility service is enabled.
        SettingsRepository(app).putBoolean(MainViewModel.KEY_USE_USAGE_ACCESS, true)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED
        )
        val vm = MainViewModel(app)
        vm.check(app)
        assertFalse(FeatureRegistry.find("Conscious gate")!!.isToggleEnabled(vm, app))
    }

    @Test
    fun favouritesKeepTheirOrderAcrossViewModels() {
        val vm = MainViewModel(app)
        vm.togglePinFeature("Island")
        vm.togglePinFeature("Duo")
        vm.togglePinFeature("Pocket mode")
        // Pins are Island, Duo, Pocket mode; moving index 2 to 0 gives Pocket mode, Island, Duo;
        // unpinning Duo leaves two, and the move to index 5 leaves that order unchanged.
        vm.movePinnedFeature(2, 0)
        vm.togglePinFeature("Duo")
        vm.movePinnedFeature(0, 5)
        // A fresh view model reads the same order, so the pins persist beyond the instance that
        // set them.
        assertEquals(listOf("Pocket mode", "Island"), MainViewModel(app).pinnedFeatureIds.value)
    }
}
