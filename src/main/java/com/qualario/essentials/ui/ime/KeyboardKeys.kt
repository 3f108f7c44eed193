/*
 * The keys of the keyboard, letters or symbols. Key rectangles are worked out from the keyboard's
 * width (every row splits it by weight; shift and delete are one and a half keys wide, the space
 * bar five), each key is drawn inside its rectangle less the key padding, and KeyboardLayout gets
 * the drawn rectangles, so KeyboardInputPointerHandler gives a touch in a gap to the nearest key
 * while a touch on a key goes to that key's own handler.
 */
package com.qualario.essentials.ui.ime

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.qualario.essentials.ui.ime.touch.KeyAction
import com.qualario.essentials.ui.ime.touch.KeyboardLayout
import com.qualario.essentials.ui.ime.touch.KeyboardTouchState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/** A key before layout: its id, label, action and width in key units. */
private class KeySpec(val id: String, val label: String, val action: KeyAction, val weight: Float = 1f)

/**
 * Both modes give the same four-row shape, and only the characters differ; letter rows weigh 10,
 * 9, 10 and 10 units, and symbol rows weigh 10 in every row.
 */
private fun rowsFor(symbols: Boolean): List<List<KeySpec>> {
    val rows = if (symbols) SYMBOL_ROWS else LETTER_ROWS
    /**
     * Each character becomes a CHAR key whose id and label are that character. Non-character keys
     * use word ids such as "shift" and "space", so an id appears only once in either mode.
     */
    fun chars(row: String) = row.map { KeySpec(it.toString(), it.toString(), KeyAction.CHAR) }
    /**
     * The third row wraps the shortest string in shift and delete, and the fourth row is fixed
     * apart from the symbols key's label.
     */
    return listOf(
        chars(rows[0]),
        chars(rows[1]),
        listOf(KeySpec("shift", "⇧", KeyAction.SHIFT, 1.5f)) + chars(rows[2]) +
            KeySpec("delete", "⌫", KeyAction.DELETE, 1.5f),
        listOf(
            KeySpec("symbols", if (symbols) "ABC" else "?123", KeyAction.SYMBOLS, 1.5f),
            KeySpec("comma", ",", KeyAction.COMMA),
            KeySpec("space", "space", KeyAction.SPACE, 5f),
            KeySpec("dot", ".", KeyAction.DOT),
            KeySpec("enter", "⏎", KeyAction.ENTER, 1.5f)
        )
    )
}

@Composable
internal fun Keys(
    onType: (String) -> Unit,
    onKeyPress: (Int) -> Unit,
    onCursorMove: (Int, Boolean, Boolean) -> Unit,
    canDelete: () -> Boolean,
    currentWord: MutableState<String>,
    shiftState: MutableState<ShiftState>,
    isSymbols: MutableState<Boolean>,
    longPressKey: MutableState<String?>,
    longPressVariants: MutableState<List<String>>,
    selectedAccentIndex: MutableIntState,
    initialAccentIndex: MutableIntState,
    isHapticsEnabled: Boolean,
    hapticStrength: Float,
    keyHeight: Dp,
    keyPadding: Dp,
    keyRoundness: Dp,
    scope: CoroutineScope,
) {
    val view = LocalView.current
    val density = LocalDensity.current
    val viewConfiguration = LocalViewConfiguration.current
    // KeyboardInputPointerHandler writes this, and only it; each key reads it to decide whether to
    // draw its highlight.
    val activePressedKeyId = remember { mutableStateOf<String?>(null) }
    // This is remembered across layouts, so touch tracking survives when the layout is rebuilt and
    // the pointer handler restarts.
    val touchState = remember { KeyboardTouchState() }
    // Shift and symbols are read back as pressed states. Space and backspace are handed to their
    // own handlers, and remembering them keeps the same source across recompositions.
    val shiftInteraction = remember { MutableInteractionSource() }
    val symInteraction = remember { MutableInteractionSource() }
    val spaceInteraction = remember { MutableInteractionSource() }
    val backspaceInteraction = remember { MutableInteractionSource() }
    val isPressedShift = shiftInteraction.collectIsPressedAsState()
    val isPressedSym = symInteraction.collectIsPressedAsState()
    // The space handler sets this, and a shift press clears it; together with wasShiftOffAtDown it
    // is handed to resetShiftAfterSelection each time shift is pressed or released.
    val isSelectionPerformed = remember { mutableStateOf(false) }
    // This records whether shift was off before the press toggled it, because by the time the
    // release is seen, shiftState already holds the new value.
    val wasShiftOffAtDown = remember { mutableStateOf(false) }
    // This has the same role for the symbols key as isSelectionPerformed has for shift: the space
    // handler sets it, and a symbols press clears it.
    val isWordJumpPerformed = remember { mutableStateOf(false) }
    val wasSymOffAtDown = remember { mutableStateOf(false) }
    // Both delete handlers get this one flag, so the hold-to-repeat handler and the swipe handler
    // can see each other's drag.
    val isDraggingDel = remember { mutableStateOf(false) }
    val delAccumulatedDx = remember { mutableStateOf(0f) }
    // SpaceGestureHandler sets this through a lambda, and the space key shows arrows while it is
    // true.
    val isCursorDragging = remember { mutableStateOf(false) }

    // Keyed on the pressed value, this runs once on each press and once on each release of shift.
    LaunchedEffect(isPressedShift.value) {
        resetShiftAfterSelection(isPressedShift, isSelectionPerformed, wasShiftOffAtDown, shiftState)
    }
    LaunchedEffect(isPressedSym.value) {
        symbolsResetEffect(isPressedSym, isWordJumpPerformed, wasSymOffAtDown, isSymbols)
    }

    // The rows are rebuilt only when the mode flips, and the new rows in turn rebuild the layout
    // below.
    val rows = remember(isSymbols.value) { rowsFor(isSymbols.value) }
    BoxWithConstraints(Modifier.fillMaxWidth().height(keyHeight * rows.size)) {
        val widthPx = constraints.maxWidth.toFloat()
        val rowPx = with(density) { keyHeight.toPx() }
        val padPx = with(density) { keyPadding.toPx() }
        // Any change to the width, the key height or the padding makes a new layout, and that
        // restarts the pointerInput keyed on it.
        val layout = remember(rows, widthPx, rowPx, padPx) {
            KeyboardLayout(rows.flatMapIndexed { r, row ->
                val unit = widthPx / maxOf(10f, row.sumOf { it.weight.toDouble() }.toFloat())
                // A short row is centred: (1080 − 9 × 108) / 2 = 54 px of margin on each side.
                var x = (widthPx - unit * row.sumOf { it.weight.toDouble() }.toFloat()) / 2
                row.map { spec ->
                    val left = x
                    // The cursor moves by the key's full slot; left keeps the slot's start.
                    x += unit * spec.weight
                    // The drawn rectangle is the slot inset by padPx on every side, so
                    // neighbouring keys have a gap of 2 × padPx between them. With padPx 6, rowPx
                    // 150 and the slot 54–162 px in row 1, the key covers 60–156 across and
                    // 156–294 down.
                    KeyboardLayout.Key(
                        spec.id, spec.label, spec.action,
                        KeyboardLayout.Visual(left + padPx, r * rowPx + padPx, x - padPx, (r + 1) * rowPx - padPx)
                    )
                }
            })
        }
        // This outer pointer handler covers the whole keyboard area, so touches that land in no
        // key's rectangle still reach it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(keyHeight * rows.size)
                .pointerInput(layout, isHapticsEnabled, hapticStrength) {
                    // It restarts when the layout or the haptic settings change; touchState
                    // carries across those restarts.
                    KeyboardInputPointerHandler(
                        layout, touchState, canDelete, activePressedKeyId, isHapticsEnabled, view, hapticStrength,
                        shiftState, isSymbols, onType, currentWord, onKeyPress
                    ).run { invoke() }
                }
        ) {
            // Keys keep to their own rectangles: no widened touch target reaches into a gap,
            // which belongs to KeyboardInputPointerHandler alone.
            val exactTargets = remember(viewConfiguration) {
                // Every value comes from the real configuration except the minimum touch target.
                // Setting that to zero stops Compose from widening a key's hit area into the gaps.
                object : ViewConfiguration by viewConfiguration {
                    override val minimumTouchTargetSize: DpSize get() = DpSize.Zero
                }
            }
            // Only the keys see the zero target size; the outer Box's handler keeps the normal
            // configuration.
            CompositionLocalProvider(LocalViewConfiguration provides exactTargets) {
                layout.keys.forEach { key ->
                    // Keyed by id, so a key keeps its touch handler when the other row changes length.
                    key(key.id) {
                        val v = key.visual
                        // The key is placed at its rectangle's top-left corner, rounded to whole
                        // pixels, and sized back from pixels to dp.
                        val keyModifier = Modifier
                            .offset { IntOffset(v.left.roundToInt(), v.top.roundToInt()) }
                            .size(with(density) { (v.right - v.left).toDp() }, with(density) { (v.bottom - v.top).toDp() })
                            .clip(RoundedCornerShape(keyRoundness))
                        // Delete stacks two handlers on one key, and space has its own gesture
                        // handler. Every other key uses the generic button handler.
                        val handled = when (key.action) {
                            KeyAction.DELETE -> keyModifier
                                .pointerInput(isHapticsEnabled, hapticStrength) {
                                    BackspacePointerHandler(
                                        scope, isHapticsEnabled, view, hapticStrength, backspaceInteraction, canDelete,
                                        isDraggingDel, onKeyPress, currentWord
                                    ).run { invoke() }
                                }
                                .pointerInput(isHapticsEnabled, hapticStrength) {
                                    // A swipe is measured against 20 dp in pixels, and
                                    // delAccumulatedDx keeps the running distance between pointer
                                    // events.
                                    DeleteSwipeHandler(
                                        delAccumulatedDx, isDraggingDel, with(density) { 20.dp.toPx() }, isHapticsEnabled,
                                        view, hapticStrength, onKeyPress, currentWord
                                    ).run { invoke() }
                                }
                            KeyAction.SPACE -> keyModifier.pointerInput(isHapticsEnabled, hapticStrength) {
                                // The 12 dp threshold is converted to pixels here. The handler
                                // also gets shiftState, isPressedSym and both "performed" flags,
                                // so dragging space while shift or symbols is held can select or
                                // jump words.
                                SpaceGestureHandler(
                                    viewConfiguration, scope, { isCursorDragging.value = it }, with(density) { 12.dp.toPx() },
                                    spaceInteraction, isHapticsEnabled, view, hapticStrength, onCursorMove, shiftState,
                                    isSelectionPerformed, isPressedSym, isWordJumpPerformed, onType, currentWord
                                ).run { invoke() }
                            }
                            else -> keyModifier.pointerInput(key.id, isHapticsEnabled, hapticStrength) {
                                // Only shift and symbols feed their remembered sources, whose
                                // pressed state drives the effects above; every other key gets a
                                // new source whenever its handler starts.
                                val interaction = when (key.action) {
                                    KeyAction.SHIFT -> shiftInteraction
                                    KeyAction.SYMBOLS -> symInteraction
                                    else -> MutableInteractionSource()
                                }
                                // Accents are looked up by the label's first character. The CHAR
                                // check below keeps keys such as "space" (whose label starts with
                                // 's') from offering them.
                                val accents = ACCENTS[key.label.firstOrNull() ?: ' ']
                                KeyButtonPointerInputHandler(
                                    onLongClick = if (key.action == KeyAction.CHAR && accents != null) {
                                        {
                                            val upper = shiftState.value != ShiftState.OFF
                                            // With shift on or locked, the accents offered are the
                                            // upper-case ones; for example, 'e' gives "ÈÉÊËĒ".
                                            longPressVariants.value = accents.map { if (upper) it.uppercase() else it.toString() }
                                            initialAccentIndex.intValue = 0
                                            selectedAccentIndex.intValue = 0
                                            // This is set last because EssentialsKeyboard's
                                            // gesture loop hands the finger over to the accent
                                            // drag as soon as it is non-null, and by then the
                                            // variants and indexes are ready.
                                            longPressKey.value = key.id
                                        }
                                    } else null,
                                    view = view,
                                    scope = scope,
                                    onPress = {
                                        performLightHaptic(isHapticsEnabled, view, hapticStrength)
                                        when (key.action) {
                                            // Shift and symbols act on press, so holding them while the
                                            // space bar is dragged selects or jumps words.
                                            KeyAction.SHIFT -> {
                                                // This is recorded before the state changes, because
                                                // the cycle below overwrites shiftState.
                                                wasShiftOffAtDown.value = shiftState.value == ShiftState.OFF
                                                isSelectionPerformed.value = false
                                                // Each press moves one step: OFF → ON → LOCKED →
                                                // OFF.
                                                shiftState.value = when (shiftState.value) {
                                                    ShiftState.OFF -> ShiftState.ON
                                                    ShiftState.ON -> ShiftState.LOCKED
                                                    ShiftState.LOCKED -> ShiftState.OFF
                                                }
                                            }
                                            KeyAction.SYMBOLS -> {
                                                wasSymOffAtDown.value = !isSymbols.value
                                                isWordJumpPerformed.value = false
                                                // Flipping on press rebuilds the rows at once, while
                                                // the finger is still down.
                                                isSymbols.value = !isSymbols.value
                                            }
                                            else -> Unit
                                        }
                                    },
                                    onRepeat = null,
                                    interactionSource = interaction,
                                    canRepeat = null,
                                    onClick = {
                                        when (key.action) {
                                            KeyAction.CHAR -> {
                                                // Shift has no effect in symbols mode. For example,
                                                // with shift ON, tapping 'q' types "Q" and then
                                                // turns shift back OFF, while LOCKED keeps upper
                                                // case.
                                                val upper = shiftState.value != ShiftState.OFF && !isSymbols.value
                                                handleType(onType, currentWord, if (upper) key.label.uppercase() else key.label)
                                                if (shiftState.value == ShiftState.ON) shiftState.value = ShiftState.OFF
                                            }
                                            // Comma and dot go through handleType, which ends the
                                            // current word because they are not letters or digits;
                                            // enter goes through handleKeyPress, which clears it.
                                            KeyAction.COMMA -> handleType(onType, currentWord, ",")
                                            KeyAction.DOT -> handleType(onType, currentWord, ".")
                                            KeyAction.ENTER -> handleKeyPress(onKeyPress, currentWord, KeyEvent.KEYCODE_ENTER)
                                            else -> Unit
                                        }
                                    }
                                ).run { invoke() }
                            }
                        }
                        // A key is highlighted while the layout handler marks it pressed, and
                        // shift also stays highlighted while it is ON or LOCKED.
                        val pressed = activePressedKeyId.value == key.id ||
                            (key.action == KeyAction.SHIFT && shiftState.value != ShiftState.OFF)
                        Box(
                            handled.background(
                                if (pressed) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceContainerHighest
                            ),
                            contentAlignment = Alignment.Center
                        ) {
                            // While space is being dragged its label shows arrows. Locked shift
                            // shows "⇪", and letters follow the shift state.
                            val label = when {
                                key.action == KeyAction.SPACE && isCursorDragging.value -> "◀ ▶"
                                key.action == KeyAction.CHAR && shiftState.value != ShiftState.OFF -> key.label.uppercase()
                                key.action == KeyAction.SHIFT && shiftState.value == ShiftState.LOCKED -> "⇪"
                                else -> key.label
                            }
                            Text(label, color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
            }
            // The accent popup, over the top row while a long press is open.
            longPressKey.value?.let {
                // The popup is composed after the keys in the same Box, so it is drawn over them,
                // starting at the Box's top-left corner.
                Row(
                    Modifier
                        .padding(horizontal = 8.dp)
                        .clip(RoundedCornerShape(keyRoundness))
                        .background(MaterialTheme.colorScheme.secondaryContainer)
                ) {
                    // Each accent cell is 40 dp wide and one key tall. awaitAccentDrag moves
                    // selectedAccentIndex as the finger slides, and the selected cell takes the
                    // primary colour.
                    longPressVariants.value.forEachIndexed { i, accent ->
                        Box(
                            Modifier
                                .size(40.dp, keyHeight)
                                .background(
                                    if (i == selectedAccentIndex.intValue) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.secondaryContainer
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(accent, color = MaterialTheme.colorScheme.onSecondaryContainer)
                        }
                    }
                }
            }
        }
    }
}
