/*
 * Keeps a clock item and a battery item for the island up to date and publishes them together. One
 * broadcast receiver listens for battery, power-save, screen and clock events and updates the
 * cached time, level and plug state. A self-rescheduling seconds tick re-reads the time once per
 * second while seconds are shown. Each update ends in render(), which builds both items from the
 * cached fields and publishes only the visible ones. Peek alerts fire only on transitions, such as
 * getting plugged in, turning saver on or dropping into a lower battery band; a delayed runnable
 * then clears the peek reason.
 */
package com.qualario.essentials.island.plugins.timebattery

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.PowerManager
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualario.essentials.R
import com.qualario.essentials.island.IslandTimeFormat
import com.qualario.essentials.island.model.CompactCell
import com.qualario.essentials.island.model.CompactPlacement
import com.qualario.essentials.island.model.IslandItem
import com.qualario.essentials.island.model.LineContent
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.essentials.island.plugins.BaseIslandPlugin
import com.qualario.essentials.island.plugins.soften
import com.qualario.essentials.island.ui.IslandTextStyles
import com.qualario.essentials.island.ui.islandTextColor
import com.qualario.essentials.island.ui.components.BatteryGlyph
import com.qualario.essentials.island.ui.components.BatteryRing
import com.qualario.essentials.island.ui.components.RollingText
import com.qualario.essentials.island.ui.components.islandAccent
import com.qualario.essentials.utils.battery.ChargeLimitUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time + battery as independently toggled items, with peek alerts:
 * plugging in / entering power save / crossing into the low (or critical)
 * band peeks the battery component with a status line. Charge, saver, low
 * and critical states tint the battery.
 */
class TimeBatteryPlugin : BaseIslandPlugin() {
    /**
     * BATTERY_KEY is both the battery item's id and the key sent with the peek request, so a peek
     * targets that item. AUTO_CHARGING is used when the charging colour is "auto" or cannot be
     * parsed.
     */
    private companion object {
        const val BATTERY_KEY = "battery"
        val AUTO_CHARGING = Color.rgb(0, 230, 118)
    }

    override val id = "time_battery"

    /**
     * Preference keys this plugin depends on; every one is read somewhere below through settings.
     */
    override val settingKeys = setOf(
        "island_show_time_battery", "island_time_show_seconds", "island_time_format",
        "island_time_period", "island_time_leading_zero", "island_time_day_suffix",
        "island_time_hide_locked", "island_time_chip",
        "island_battery_hide_locked", "island_show_battery", "island_battery_style",
        "island_battery_percentage", "island_battery_percentage_conditional",
        "island_battery_only_low", "island_battery_icon_conditional", "island_battery_peek_alerts",
        "duo_battery_low_level", "duo_battery_critical_level",
        "duo_battery_charging_color_enabled", "duo_battery_charging_color",
        "duo_battery_power_save_color_enabled", "duo_battery_power_save_color",
        "duo_battery_low_color_enabled", "duo_battery_low_color",
        "duo_battery_critical_color_enabled", "duo_battery_critical_color",
        "island_battery_idle_color_enabled", "island_battery_idle_color",
    )

    /**
     * Set by onStart and cleared by onStop; it guards the unregister call and stops the seconds
     * tick from being scheduled while stopped.
     */
    private var registered = false
    private var time = ""
    private var day = ""
    /**
     * -1 means no valid battery reading yet; band() then returns 0, no peek fires and the battery
     * item is not shown.
     */
    private var level = -1
    /**
     * charging and shielded never both hold: readBattery splits the plugged state between them, so
     * "plugged" elsewhere is charging || shielded.
     */
    private var charging = false
    private var shielded = false
    private var powerSave = false

    /**
     * peekUntil alone decides whether render() treats the battery as peeking; peekReason only
     * picks which line to show.
     */
    private var peekReason: PeekReason? = null
    private var peekUntil = 0L
    private val endPeek = Runnable { peekReason = null; render() }

    /**
     * Each run reschedules itself, so the cadence continues until scheduleSecondsTick finds a stop
     * condition or the callback is removed.
     */
    private val secondsTick = object : Runnable {
        override fun run() {
            readTime()
            render()
            scheduleSecondsTick()
        }
    }

    private fun showSeconds() = settings.getBoolean("island_time_show_seconds", false)

    private fun scheduleSecondsTick() {
        val handler = ctx?.mainHandler ?: return
        handler.removeCallbacks(secondsTick)
        // Ticks are aligned to the next full second and only run while registered and seconds are shown.
        if (!registered || !settings.isIslandShowTimeBatteryEnabled || !showSeconds()) return
        // Example: at 12:00:03.250, now % 1000 is 250, so the delay is 750 ms and the tick lands
        // on 12:00:04.000.
        handler.postDelayed(secondsTick, 1000 - System.currentTimeMillis() % 1000)
    }

    private enum class PeekReason { Charging, Saver, Low, Critical }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            // The previous plug state and band are captured before readBattery overwrites the
            // fields, so the branches below can detect transitions and not just states.
            val wasPlugged = charging || shielded
            val prevBand = band()
            when (intent?.action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    readBattery(intent)
                    val plugged = charging || shielded
                    val band = band()
                    when {
                        // Peeks only on the unplugged-to-plugged edge. The early return skips the
                        // trailing render, because render() was already called here.
                        plugged && !wasPlugged && level >= 0 -> {
                            render(); peek(PeekReason.Charging); return
                        }
                        // A higher band means a deeper drain. With low 20 and critical 10, a drop
                        // from 21 to 20 moves band 0 to 1 and peeks Low, and 11 to 10 moves to
                        // band 2 and peeks Critical. Rising levels lower the band and never peek,
                        // and nothing peeks while plugged.
                        !plugged && level >= 0 && band > prevBand -> {
                            render(); peek(if (band == 2) PeekReason.Critical else PeekReason.Low); return
                        }
                    }
                }
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
                    val before = powerSave
                    readBattery(null)
                    // Peeks only when saver switches on. Switching it off falls through to the
                    // ordinary render.
                    if (powerSave && !before && level >= 0) { render(); peek(PeekReason.Saver); return }
                }
                Intent.ACTION_SCREEN_ON -> {
                    readTime()
                    scheduleSecondsTick() // catch up + resume the second cadence on screen on
                }
                // Stops the seconds tick while the screen is off and skips rendering; SCREEN_ON
                // reschedules the tick.
                Intent.ACTION_SCREEN_OFF -> { ctx?.mainHandler?.removeCallbacks(secondsTick); return }
                else -> readTime() // TIME_TICK, USER_PRESENT, clock changes
            }
            render()
        }
    }

    /**
     * TIME_TICK drives minute updates. The screen and clock-change actions keep the cached time
     * correct after sleep or after a time or zone change.
     */
    override fun onStart() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        context.registerReceiver(receiver, filter)
        registered = true
        // TIME_TICK is minute-granular; show seconds only when the module renders them (opt-in).
        scheduleSecondsTick()
    }

    override fun onStop() {
        ctx?.mainHandler?.removeCallbacks(endPeek)
        ctx?.mainHandler?.removeCallbacks(secondsTick)
        if (registered) {
            // Unregister failures are swallowed, so onStop never throws even if registration did
            // not happen as expected.
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
            registered = false
        }
    }

    /**
     * Re-reads everything from scratch and does nothing until the context is attached.
     */
    override fun refresh() {
        if (ctx == null) return
        readTime()
        readBattery(null)
        render()
        scheduleSecondsTick() // picks up a changed "show seconds" setting
    }

    private fun readTime() {
        val now = System.currentTimeMillis()
        time = IslandTimeFormat.format(context, settings, now, showSeconds())
        // "EEE" gives the short weekday name in the default locale; it is empty when the suffix
        // setting is off, so render() skips the day text.
        day = if (settings.getBoolean("island_time_day_suffix", false))
            SimpleDateFormat("EEE", Locale.getDefault()).format(Date()) else ""
    }

    private fun readBattery(intent: Intent?) {
        // Without an intent, the sticky ACTION_BATTERY_CHANGED broadcast is fetched by registering
        // a null receiver. If none is available, the cached battery state is left as it was.
        val i = intent ?: context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?: return
        val l = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val s = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // A missing level or a non-positive scale leaves every field unchanged, which also avoids
        // dividing by zero below.
        if (l < 0 || s <= 0) return
        val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Scales to a percentage and truncates. Example: level 45 on scale 50 gives 90, and 1 on
        // scale 3 gives 33.
        level = (l * 100f / s).toInt()
        val plugged = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        // When ChargeLimitUtil.isShielded reports true for this level and plug state, the device
        // counts as shielded instead of charging.
        shielded = ChargeLimitUtil.isShielded(context, level, plugged)
        charging = plugged && !shielded
        powerSave = (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode == true
    }

    /**
     * Critical is tested first, so it wins when a level is in both bands. With critical 10 and low
     * 20: 8 gives 2, 15 gives 1, and 50 gives 0.
     */
    private fun band(): Int = when {
        level < 0 -> 0
        level <= settings.duoBatteryCriticalLevel -> 2
        level <= settings.duoBatteryLowLevel -> 1
        else -> 0
    }

    private fun peek(reason: PeekReason) {
        val c = ctx ?: return
        // Does nothing, not even set peekReason, when the battery item is off or alerts are
        // disabled.
        if (!settings.isIslandShowBatteryEnabled || !settings.isIslandBatteryPeekAlertsEnabled) return
        val duration = settings.islandPeekDurationMs
        peekReason = reason
        peekUntil = System.currentTimeMillis() + duration
        render()
        c.request(PluginRequest.Peek(BATTERY_KEY, duration))
        c.mainHandler.removeCallbacks(endPeek)
        // Removing the pending endPeek first restarts the timer on back-to-back peeks. The extra
        // 500 ms keeps the reason set until after the requested peek window has passed.
        c.mainHandler.postDelayed(endPeek, 500 + duration)
    }

    /**
     * Returns the status text and whether to show the alert icon. Only the charge-limited
     * (shielded) charging line sets the alert flag.
     */
    private fun peekLine(reason: PeekReason): Pair<String, Boolean> {
        val cream = false
        return when (reason) {
            PeekReason.Charging -> Pair(
                context.getString(
                    if (shielded) R.string.island_battery_charge_limited
                    else R.string.island_battery_charging,
                ),
                shielded,
            )
            PeekReason.Saver -> Pair(context.getString(R.string.island_battery_state_saver), cream)
            PeekReason.Low -> Pair(context.getString(R.string.island_battery_state_low), cream)
            PeekReason.Critical -> Pair(context.getString(R.string.island_battery_state_critical), cream)
        }
    }

    /**
     * Priority is charging, then saver, then critical, then low. Null means no state applies,
     * which render() uses to mean idle. A malformed hex string falls back to that state's built-in
     * colour.
     */
    private fun duoStateColor(): androidx.compose.ui.graphics.Color? {
        fun parse(hex: String, fallback: Int) =
            try { Color.parseColor(hex) } catch (e: Exception) { fallback }
        val argb: Int
        when {
            charging && settings.isDuoBatteryChargingColorEnabled -> {
                val c = settings.duoBatteryChargingColor
                argb = if (c.equals("auto", true)) AUTO_CHARGING
                else parse(c, AUTO_CHARGING)
            }
            powerSave && settings.isDuoBatteryPowerSaveColorEnabled ->
                argb = parse(settings.duoBatteryPowerSaveColor, Color.rgb(255, 152, 0))
            // The 0.. lower bound keeps the unknown level -1 from matching the critical or low
            // ranges.
            level in 0..settings.duoBatteryCriticalLevel && settings.isDuoBatteryCriticalColorEnabled ->
                argb = parse(settings.duoBatteryCriticalColor, Color.rgb(244, 67, 54))
            level in 0..settings.duoBatteryLowLevel && settings.isDuoBatteryLowColorEnabled ->
                argb = parse(settings.duoBatteryLowColor, Color.rgb(255, 235, 59))
            else -> return null
        }
        return androidx.compose.ui.graphics.Color(soften(argb))
    }

    /** User idle-tint override, softened. */
    private fun idleColor(): androidx.compose.ui.graphics.Color? {
        // Null when the override is off. A malformed hex string falls back to white before
        // softening.
        if (!settings.isIslandBatteryIdleColorEnabled) return null
        val argb = try {
            Color.parseColor(settings.islandBatteryIdleColor)
        } catch (e: Exception) {
            Color.WHITE
        }
        return androidx.compose.ui.graphics.Color(soften(argb))
    }

    private fun render() {
        if (ctx == null) return
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val locked = keyguard?.isKeyguardLocked == true
        val timeVisible = settings.isIslandShowTimeBatteryEnabled &&
                !(locked && settings.getBoolean("island_time_hide_locked", false))
        val batteryVisible = settings.isIslandShowBatteryEnabled &&
                !(locked && settings.getBoolean("island_battery_hide_locked", false))
        // When both items are hidden (for example, both set to hide while locked), an empty list
        // is published so nothing stays on screen.
        if (!timeVisible && !batteryVisible) {
            publish(emptyList())
            return
        }

        // Copied into locals so the composable lambdas capture this render's values and not fields
        // that later broadcasts change.
        val timeText = time
        val dayText = day
        val lvl = level
        val state = duoStateColor()
        val tint = state ?: idleColor()
        val textBattery = settings.islandBatteryStyle == "icon"
        // In conditional mode the percentage shows only while a state colour applies.
        val showReadout = settings.isIslandBatteryPercentageEnabled &&
                (!settings.isIslandBatteryPercentageConditional || state != null)
        val now = System.currentTimeMillis()
        val peeking = now < peekUntil
        // Outside a timed peek, charging or shielded still supplies the Charging line, so the
        // battery item carries a peek line for as long as it is plugged.
        val activePeekReason: PeekReason? =
            if (peeking) peekReason else if (charging || shielded) PeekReason.Charging else null
        val peekPair = activePeekReason?.let(::peekLine)
        // Hides the idle battery icon.
        val conditional = settings.isIslandBatteryIconConditional
        val asChip = settings.getBoolean("island_time_chip", false)

        val timeItem = IslandItem(
            key = "time",
            priority = 0,
            placement = CompactPlacement.Pinned,
            compact = listOf(
                CompactCell("time", content = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RollingText(timeText)
                        // Only present when the day-suffix setting is on, because readTime leaves
                        // day empty otherwise.
                        if (dayText.isNotEmpty()) Text(
                            dayText,
                            style = IslandTextStyles.compact.copy(
                                fontSize = 8.sp,
                                color = islandTextColor(0.70f),
                            ),
                            modifier = Modifier.padding(start = 2.dp),
                        )
                    }
                }),
            ),
            chip = asChip,
        )

        // Its id matches the key used in the peek request, so that request expands this item.
        val batteryItem = IslandItem(
            key = BATTERY_KEY,
            priority = 1,
            placement = CompactPlacement.Pinned,
            compact = listOf(
                CompactCell("battery", content = {
                    val c = tint ?: islandAccent()
                    if (textBattery) BatteryGlyph(lvl, c, showLevel = showReadout)
                    else BatteryRing(lvl, c, showLevel = showReadout)
                }),
            ),
            line = peekPair?.let { (textLine, alert) ->
                LineContent(
                    // The peek line swaps the readout out for the state line, so the
                    // glyph carries no embedded %.
                    icon = {
                        val c = tint ?: islandAccent()
                        if (textBattery) BatteryGlyph(lvl, c, showLevel = false)
                        else BatteryRing(lvl, c, showLevel = false)
                    },
                    // Percentage as the trailing readout.
                    end = "$lvl%",
                    start = textLine,
                    endSlot = if (alert) {
                        { Icon(painterResource(R.drawable.rounded_error_24), contentDescription = null) }
                    } else null,
                )
            },
            accent = tint,
            // Conditional icon: hidden while idle and not peeking.
            compactVisible = !(conditional && state == null && !peeking),
        )

        // In "only low" mode the battery shows only when low or peeking.
        val batteryShown = batteryVisible && lvl >= 0 &&
                (!settings.isIslandBatteryOnlyLowEnabled ||
                        lvl <= settings.duoBatteryLowLevel || peeking)

        // Time always comes before battery. listOfNotNull drops whichever item is hidden, so a
        // single visible item is published alone.
        publish(
            listOfNotNull(
                if (timeVisible) timeItem else null,
                if (batteryShown) batteryItem else null,
            ),
        )
    }
}
