/*
 * The Quick Settings tiles as the system runs them: the service is created, the panel starts
 * listening and the user taps it. Smart pixels flips its flag while the app's accessibility
 * service is on; stay awake switches the global setting between 0 and 3 while the app may write
 * secure settings; USB debugging switches adb_enabled and adb_wifi_enabled as the debugging sheet's
 * tap action names, and its long press alone opens the debugging sheet; without its permission a
 * tile shows as unavailable and a tap changes nothing.
 * Then the registry's rules, which the QS-tiles widget shows: label, subtitle, icon and active
 * state of each tile.
 */
package com.qualario.essentials.tiles

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.services.tiles.QsTileRegistry
import com.qualario.essentials.services.tiles.SmartPixelsTileService
import com.qualario.essentials.services.tiles.StayAwakeTileService
import com.qualario.essentials.services.tiles.UsbDebuggingTileService
import com.qualario.essentials.ui.activities.DebuggingSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TilesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val smartPixels = SmartPixelsTileService::class.java.name
    private val stayAwake = StayAwakeTileService::class.java.name

    private fun accessibilityOn() = Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.services.SomeService"
    )

    private fun stayOn() = Settings.Global.getInt(app.contentResolver, "stay_on_while_plugged_in", 0)

    private fun global(name: String) = Settings.Global.getInt(app.contentResolver, name, 0)

    @Test
    fun smartPixelsTileFlipsTheFlagAndShowsOnOff() {
        accessibilityOn()
        val tile = Robolectric.buildService(SmartPixelsTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.off), tile.qsTile.subtitle)

        tile.onClick()
        assertTrue(SettingsRepository(app).getBoolean("smart_pixels_enabled"))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.on), tile.qsTile.subtitle)
    }

    @Test
    fun stayAwakeTileSwitchesTheSettingBetweenZeroAndThree() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val tile = Robolectric.buildService(StayAwakeTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(app.getString(R.string.tile_inactive), tile.qsTile.subtitle)

        tile.onClick()
        assertEquals(3, stayOn())
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.tile_active), tile.qsTile.subtitle)

        // Any other non-zero value set elsewhere counts as on, and a tap turns it off.
        Settings.Global.putInt(app.contentResolver, "stay_on_while_plugged_in", 2)
        tile.onClick()
        assertEquals(0, stayOn())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun usbDebuggingTileSwitchesWhatTheSavedTapActionNames() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val tile = Robolectric.buildService(UsbDebuggingTileService::class.java).create().get()
        val tap = { action: String ->
            SettingsRepository(app).putString("debugging_tile_tap_action", action)
            tile.onClick()
            listOf(global(Settings.Global.ADB_ENABLED), global("adb_wifi_enabled"))
        }
        assertEquals(listOf(1, 0), tap("usb"))
        assertEquals(listOf(1, 1), tap("wireless"))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // "both" is on while either is: a tap turns both off.
        assertEquals(listOf(0, 0), tap("both"))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun onlyTheUsbDebuggingTilesLongPressOpensTheDebuggingSheet() {
        val longPress = { tile: Class<*> ->
            val intent = Intent(TileService.ACTION_QS_TILE_PREFERENCES).putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(app, tile))
            Robolectric.buildActivity(DebuggingSettingsActivity::class.java, intent).create().get()
        }
        assertTrue(longPress(SmartPixelsTileService::class.java).isFinishing)
        assertFalse(longPress(UsbDebuggingTileService::class.java).isFinishing)
    }

    @Test
    fun withoutItsPermissionATileIsUnavailableAndATapChangesNothing() {
        val stay = Robolectric.buildService(StayAwakeTileService::class.java).create().get()
        stay.onStartListening()
        stay.onClick()
        assertEquals(0, stayOn())
        assertEquals(Tile.STATE_UNAVAILABLE, stay.qsTile.state)

        val pixels = Robolectric.buildService(SmartPixelsTileService::class.java).create().get()
        pixels.onClick()
        assertFalse(SettingsRepository(app).getBoolean("smart_pixels_enabled"))
        assertEquals(Tile.STATE_UNAVAILABLE, pixels.qsTile.state)
    }

    @Test
    fun registryReadsEachTileAsThePanelShowsIt() {
        assertEquals(listOf(smartPixels, stayAwake, UsbDebuggingTileService::class.java.name), QsTileRegistry.tiles.map { it.serviceClass.name })
        assertEquals(app.getString(R.string.feat_smart_pixels_title), QsTileRegistry.getTileLabel(app, smartPixels))
        assertEquals(app.getString(R.string.tile_stay_awake), QsTileRegistry.getTileLabel(app, stayAwake))
        assertEquals(R.drawable.rounded_av_timer_24, QsTileRegistry.getTileIcon(app, stayAwake, 0))

        // The flag is on, but the tile is active only while its permission is held.
        SettingsRepository(app).putBoolean("smart_pixels_enabled", true)
        assertEquals(app.getString(R.string.on), QsTileRegistry.getTileSubtitle(app, smartPixels))
        assertFalse(QsTileRegistry.isTileActive(app, smartPixels))
        accessibilityOn()
        assertTrue(QsTileRegistry.isTileActive(app, smartPixels))
        assertFalse(QsTileRegistry.isTileActive(app, stayAwake))
    }

    @Test
    fun aClassThatIsNoTileOfTheAppShowsNothing() {
        val other = "com.example.OtherTileService"
        assertEquals("", QsTileRegistry.getTileLabel(app, other))
        assertEquals("", QsTileRegistry.getTileSubtitle(app, other))
        assertEquals(R.drawable.rounded_add_24, QsTileRegistry.getTileIcon(app, other, R.drawable.rounded_add_24))
        assertFalse(QsTileRegistry.isTileActive(app, other))
    }
}
