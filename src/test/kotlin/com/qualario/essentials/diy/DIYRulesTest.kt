/*
 * The rules the DIY jobs rest on: the settings recorder finds the settings that changed between
 * two snapshots (and only those), a maps link gives its place in each of its forms, and every
 * permission key an offered action declares leads to a permission the user can be asked for.
 */
package com.qualario.essentials.diy

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.domain.diy.Action
import com.qualario.essentials.domain.diy.ActionRegistry
import com.qualario.essentials.domain.model.AppPermission
import com.qualario.essentials.utils.MapsLinkParser
import com.qualario.essentials.utils.SettingsRecorder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DIYRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun recorderKeepsChangedAndNewSettingsOnly() {
        // The provider lists these three keys in each table; only keys with a value are returned.
        DeviceSettingsRows.install("font_scale", "stay_on_while_plugged_in", "new_key")
        Settings.System.putString(app.contentResolver, "font_scale", "1.0")
        Settings.Global.putString(app.contentResolver, "stay_on_while_plugged_in", "0")
        val before = SettingsRecorder.snapshot(app)
        // Snapshot keys take the form TABLE/name, with the table in upper case.
        assertEquals("1.0", before["SYSTEM/font_scale"])

        Settings.System.putString(app.contentResolver, "font_scale", "1.3")
        // new_key has no value in the first snapshot, while stay_on_while_plugged_in is left
        // unchanged and must not show up in the diff.
        Settings.Secure.putString(app.contentResolver, "new_key", "on")
        val diff = SettingsRecorder.diff(before, SettingsRecorder.snapshot(app))

        assertEquals(
            setOf(
                Action.SettingsEntry(Action.SettingsTable.SYSTEM, "font_scale", "1.3"),
                Action.SettingsEntry(Action.SettingsTable.SECURE, "new_key", "on")
            ),
            diff.toSet()
        )
        // a key without a table prefix is not a setting the action can write
        assertTrue(SettingsRecorder.diff(emptyMap(), mapOf("odd" to "1")).isEmpty())
    }

    @Test
    fun mapsLinksGiveTheirPlace() {
        // findUrl pulls the link out of the text around it, and returns null when there is none.
        assertEquals("https://maps.app.goo.gl/abc", MapsLinkParser.findUrl("Home https://maps.app.goo.gl/abc"))
        assertNull(MapsLinkParser.findUrl("no link here"))

        // This link carries coordinates both after @ (52.3731, 4.8926) and in !3d/!4d (52.3730,
        // 4.8922); the asserted values show that the !3d/!4d pair is used.
        val place = MapsLinkParser.parse("https://www.google.com/maps/place/Dam+Square/@52.3731,4.8926,17z/data=!3d52.3730!4d4.8922")!!
        assertEquals(52.3730, place.latitude, 1e-9)
        assertEquals(4.8922, place.longitude, 1e-9)
        assertEquals("Dam Square", place.name)

        // Coordinates given in q produce a place with no name.
        assertEquals(MapsLinkParser.Place(48.8584, 2.2945, null), MapsLinkParser.parse("https://maps.google.com/?q=48.8584,2.2945"))
        assertEquals(MapsLinkParser.Place(40.7, -74.0, "Office"), MapsLinkParser.parse("geo:40.7,-74.0?q=40.7,-74.0(Office)"))
        // The coordinates and name in q are used even though the geo path reads 0,0.
        assertEquals(MapsLinkParser.Place(40.7, -74.0, "Office"), MapsLinkParser.parse("geo:0,0?q=40.7,-74.0(Office)"))
        val at = MapsLinkParser.parse("https://www.google.com/maps/@-33.8568,151.2153,15z")!!
        assertEquals(-33.8568, at.latitude, 1e-9)
        // out of range or no coordinates: no place
        assertNull(MapsLinkParser.parse("https://maps.google.com/?q=95.0,10.0"))
        assertNull(MapsLinkParser.parse("https://maps.google.com/?q=Coffee"))
    }

    @Test
    fun aLinkWithoutAPlaceFailsToResolve() {
        // resolve throws IllegalArgumentException when no place can be found in the link.
        val failure = runCatching { runBlocking { MapsLinkParser.resolve(app, "https://maps.google.com/?q=Coffee") } }
        assertTrue(failure.exceptionOrNull() is IllegalArgumentException)
        // resolve finds the link inside surrounding text and ignores the trailing " !".
        val place = runBlocking { MapsLinkParser.resolve(app, "look: https://maps.google.com/?q=1.5,2.5 !") }
        assertEquals(MapsLinkParser.Place(1.5, 2.5, null), place)
    }

    @Test
    fun everyOfferedPermissionKeyNamesAPermission() {
        // Two actions built with these options are added to the registry's actions so that the
        // permission keys those options bring are checked as well.
        val keys = ActionRegistry.getCategories().flatMap { it.actions }
            .plus(listOf(Action.CircleToSearch(Action.CircleToSearchMethod.SHIZUKU), Action.OpenActivity(requiresRoot = true)))
            .flatMap { it.permissions }.toSet()
        // At least one key is not upper case, so the upper-casing before the lookup is put to use.
        assertTrue(keys.any { it != it.uppercase() })
        // Each key is looked up upper-cased, and a null result fails with the key named in the
        // message.
        keys.forEach { key -> assertNotNull("no permission for $key", AppPermission.fromKey(key.uppercase())) }
    }
}
