/*
 * The app's keyboard: a function row (clipboard history, kaomoji, back to the keys) over either
 * the keys, the clipboard history or the kaomoji pages. The keys are laid out by hand from the
 * keyboard's width, and the same rectangles make the KeyboardLayout that resolves touches between
 * keys, so a touch in a gap still goes to the nearest key. Each key kind has its own touch
 * handler: letters tap and long-press for accents, shift and symbols act on press (held, they
 * select or jump words while the space bar is dragged), backspace deletes, repeats while held and
 * deletes on a swipe left, and the space bar types a space or moves the cursor when dragged. All
 * text goes out through the callbacks, which the input method service routes to the editor.
 */
package com.qualario.essentials.ui.ime

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon
import com.qualario.essentials.R
import kotlinx.coroutines.launch

/** Letter rows and symbol rows; the fourth and fifth rows are built around them. */
internal val LETTER_ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
internal val SYMBOL_ROWS = listOf("1234567890", "@#\$_&-+()/", "*\"':;!?")

/** The accents a long press offers, by letter. */
internal val ACCENTS = mapOf(
    'a' to "àáâäãåā", 'c' to "çćč", 'e' to "èéêëē", 'i' to "ìíîïī", 'n' to "ñń",
    'o' to "òóôöõø", 's' to "ßśš", 'u' to "ùúûüū", 'y' to "ýÿ", 'z' to "žźż"
)

/** The kaomoji pages, by name. */
private val KAOMOJI_PAGES = listOf(
    "Joy" to listOf("(＾▽＾)", "(≧◡≦)", "ヽ(・∀・)ﾉ", "(＾ｖ＾)", "(๑˃ᴗ˂)ﻭ", "٩(◕‿◕)۶"),
    "Love" to listOf("(♡μ_μ)", "(´ε｀ )♡", "(◍•ᴗ•◍)❤", "(づ￣ ³￣)づ", "♡(ӦｖӦ｡)"),
    "Sad" to listOf("(╥_╥)", "(｡•́︿•̀｡)", "(T_T)", "(ಥ﹏ಥ)", "(っ˘̩╭╮˘̩)っ"),
    "Shrug" to listOf("¯\\_(ツ)_/¯", "┐(￣ヘ￣)┌", "ヽ(ー_ー )ノ", "╮(︶▽︶)╭")
)

/** Which part the keyboard shows under its function row. */
private enum class Panel { KEYS, CLIPBOARD, KAOMOJI }

@Composable
fun EssentialsKeyboard(
    onType: (String) -> Unit,
    onKeyPress: (Int) -> Unit,
    onCursorMove: (Int, Boolean, Boolean) -> Unit,
    canDelete: () -> Boolean,
    clipboardHistory: List<String>,
    onDeleteClipboardItem: (String) -> Unit,
    isHapticsEnabled: Boolean,
    hapticStrength: Float,
    keyHeight: Dp,
    keyPadding: Dp,
    keyRoundness: Dp,
) {
    val view = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val currentWord = remember { mutableStateOf("") }
    val shiftState = remember { mutableStateOf(ShiftState.OFF) }
    val isSymbols = remember { mutableStateOf(false) }
    val isClipboardMode = remember { mutableStateOf(false) }
    val isKaomojiMode = remember { mutableStateOf(false) }
    val panel = when {
        isClipboardMode.value -> Panel.CLIPBOARD
        isKaomojiMode.value -> Panel.KAOMOJI
        else -> Panel.KEYS
    }
    val longPressKey = remember { mutableStateOf<String?>(null) }
    val longPressVariants = remember { mutableStateOf(emptyList<String>()) }
    val selectedAccentIndex = remember { mutableIntStateOf(0) }
    val initialAccentIndex = remember { mutableIntStateOf(0) }

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(vertical = 4.dp)
            .pointerInput(isHapticsEnabled, hapticStrength) {
                // Drives the accent popup once a long press has opened it, until the finger lifts.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    while (true) {
                        if (longPressKey.value != null) {
                            awaitAccentDrag(
                                density, longPressKey, longPressVariants, selectedAccentIndex, onType,
                                currentWord, isHapticsEnabled, view, initialAccentIndex, hapticStrength
                            )
                            break
                        }
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.changes.none { it.pressed }) break
                    }
                }
            }
    ) {
        FunctionRow(isClipboardMode, isKaomojiMode, isHapticsEnabled, hapticStrength)
        when (panel) {
            Panel.CLIPBOARD -> LazyColumn(
                modifier = Modifier.fillMaxWidth().height(keyHeight * 4),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(clipboardHistory.size, contentType = IndexedContentType(DefaultItemKey, clipboardHistory)) { index ->
                    val clip = clipboardHistory[index]
                    key(clip) {
                        val dismissState = rememberSwipeToDismissBoxState(
                            confirmValueChange = DeleteOnSwipe(onDeleteClipboardItem, clip, isHapticsEnabled, view)
                        )
                        SwipeToDismissBox(
                            state = dismissState,
                            backgroundContent = { DismissBackground(dismissState, keyRoundness) }
                        ) {
                            ClipboardItemRow(keyRoundness, clip, onType, isClipboardMode)
                        }
                    }
                }
            }
            Panel.KAOMOJI -> KaomojiPanel(keyHeight, keyRoundness, onType, isHapticsEnabled, hapticStrength)
            Panel.KEYS -> Keys(
                onType, onKeyPress, onCursorMove, canDelete, currentWord, shiftState, isSymbols, longPressKey,
                longPressVariants, selectedAccentIndex, initialAccentIndex, isHapticsEnabled, hapticStrength,
                keyHeight, keyPadding, keyRoundness, scope
            )
        }
    }
}

/** The row of buttons over the keyboard; it scrolls sideways with a haptic tick. */
@Composable
private fun FunctionRow(
    isClipboardMode: MutableState<Boolean>,
    isKaomojiMode: MutableState<Boolean>,
    isHapticsEnabled: Boolean,
    hapticStrength: Float,
) {
    val view = LocalView.current
    val connection = remember(isHapticsEnabled, hapticStrength) {
        FunctionRowScrollConnection(isHapticsEnabled, view, hapticStrength)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .nestedScroll(connection)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { isClipboardMode.value = false; isKaomojiMode.value = false }) { Text("Keys") }
        TextButton(onClick = { isClipboardMode.value = !isClipboardMode.value; isKaomojiMode.value = false }) {
            Text("Clipboard")
        }
        TextButton(onClick = { isKaomojiMode.value = !isKaomojiMode.value; isClipboardMode.value = false }) {
            Text("Kaomoji")
        }
    }
}

/** The kaomoji pages: a tab per page and a pager of grids; picking one types it. */
@Composable
private fun KaomojiPanel(
    keyHeight: Dp,
    keyRoundness: Dp,
    onType: (String) -> Unit,
    isHapticsEnabled: Boolean,
    hapticStrength: Float,
) {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState { KAOMOJI_PAGES.size }
    val gridStates = remember { mutableStateMapOf<Int, LazyGridState>() }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            KAOMOJI_PAGES.forEachIndexed { index, (name, _) ->
                TextButton(onClick = { scope.launch { scrollToKaomoji(gridStates, index, pagerState) } }) {
                    Text(name)
                }
            }
        }
        HorizontalPager(pagerState, Modifier.fillMaxWidth().height(keyHeight * 4)) { page ->
            val items = remember(page) { KAOMOJI_PAGES[page].second.map(::KaomojiObject) }
            val gridState = gridStates.getOrPut(page) { LazyGridState() }
            val cell = KaomojiGridItem(items, keyRoundness, onType, isHapticsEnabled, view, hapticStrength)
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(
                    count = items.size,
                    key = KaomojiItemKey({ index, kaomoji -> "$index:${kaomoji.value}" }, items),
                    span = KaomojiItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                    contentType = KaomojiItemContentType(items),
                ) { index -> cell.invoke(this, index) }
            }
        }
    }
}
