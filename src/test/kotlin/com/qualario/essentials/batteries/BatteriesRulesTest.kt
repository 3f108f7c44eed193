/*
 * The rules under the Batteries widget: the saved order with its hidden tail, the earbuds' split
 * into left, right and case, the charge-limit shield, and the ring's arc for a level (drawn with
 * Robolectric's native graphics so pixels can be read back).
 */
package com.qualario.essentials.batteries

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.utils.BatteryRingDrawer
import com.qualario.essentials.utils.BluetoothBatteryUtils
import com.qualario.essentials.utils.BluetoothDeviceOrder
import com.qualario.essentials.utils.battery.ChargeLimitUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatteriesRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun orderHidesEntriesAfterTheSeparatorAndKeepsUnsavedOnesVisibleLast() {
        assertEquals(listOf("a", "b"), BluetoothDeviceOrder.apply(app, listOf("a", "b")) { it })
        // An order without a separator (every source shown) is saved as it is.
        BluetoothDeviceOrder.save(app, listOf("b", "a"))
        assertEquals(listOf("b", "a"), BluetoothDeviceOrder.apply(app, listOf("a", "b")) { it })

        BluetoothDeviceOrder.save(app, listOf("c", "a", "|", "b"))
        assertEquals(listOf("c", "a", "new"), BluetoothDeviceOrder.apply(app, listOf("new", "a", "b", "c")) { it })
        // Saving without "c" (not bonded now) keeps its place above the separator.
        BluetoothDeviceOrder.save(app, listOf("b", "|", "a"))
        assertEquals(listOf("b", "c", "|", "a"), BluetoothDeviceOrder.load(app, listOf("a", "b", "c")))
    }

    @Test
    fun earbudsSplitIntoLeftRightAndCaseOnlyWithSeparateChannels() {
        val buds = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01")
        Shadow.extract<ShadowBluetoothDevice>(buds).apply { setName("Buds"); setBatteryLevel(-1) }
        listOf(80, 60, 40).forEachIndexed { i, v ->
            ReflectionHelpers.callInstanceMethod<Boolean>(buds, "setMetadata",
                ReflectionHelpers.ClassParameter(Int::class.javaPrimitiveType, 10 + i),
                ReflectionHelpers.ClassParameter(ByteArray::class.java, v.toString().toByteArray()))
        }
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(buds))

        // Without separate channels a device with no overall level has nothing to show.
        assertEquals(emptyList<Any>(), BluetoothBatteryUtils.getPairedDevicesBattery(app))

        SettingsRepository(app).putBoolean(SettingsRepository.KEY_BATTERY_SEPARATE_CHANNELS, true)
        val reading = BluetoothBatteryUtils.getPairedDevicesBattery(app).single()
        assertEquals(listOf(80, 60, 40), listOf(reading.left, reading.right, reading.case))
        // The overall level is the lower bud.
        assertEquals(60, reading.level)
    }

    @Test
    fun shieldShowsOnlyWhenTheLimitHoldsAPhoneOnPowerAtEightyPercent() {
        val bm = shadowOf(app.getSystemService(BatteryManager::class.java))
        bm.setIntProperty(9, BatteryManager.CHARGING_POLICY_ADAPTIVE_LONGLIFE)
        assertTrue(ChargeLimitUtil.isShielded(app, 80, true))
        assertFalse(ChargeLimitUtil.isShielded(app, 79, true))
        // Held at the limit the phone reports not charging; the plug in the battery broadcast counts.
        assertFalse(ChargeLimitUtil.isShielded(app, 80, false))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        assertTrue(ChargeLimitUtil.isShielded(app, 85, false))

        bm.setIntProperty(9, BatteryManager.CHARGING_POLICY_DEFAULT)
        assertFalse(ChargeLimitUtil.isShielded(app, 85, true))
    }

    private fun Bitmap.drawnAt(x: Int, y: Int) = Color.alpha(getPixel(x, y)) > 0

    @Test
    fun ringArcRunsClockwiseFromTopForTheLevelAndTheTrackTakesTheRest() {
        // 100 px ring: radius 44 around (50, 50); 45° past twelve is (81, 19), nine o'clock is (6, 50).
        val progress = BatteryRingDrawer.drawProgressArc(25, Color.WHITE, false, 100, 100, null)
        val track = BatteryRingDrawer.drawTrackArc(25, Color.WHITE, false, 100, 100, null)
        assertTrue(progress.drawnAt(81, 19))
        assertFalse(progress.drawnAt(6, 50))
        assertTrue(track.drawnAt(6, 50))
        assertFalse(track.drawnAt(81, 19))

        // With a badge at the top neither arc covers twelve o'clock.
        val full = BatteryRingDrawer.drawProgressArc(100, Color.WHITE, true, 100, 100, null)
        assertFalse(full.drawnAt(50, 6))
        assertTrue(full.drawnAt(6, 50))
        assertFalse(BatteryRingDrawer.drawTrackArc(0, Color.WHITE, true, 100, 100, null).drawnAt(50, 6))
    }
}
