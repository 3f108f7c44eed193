/*
 * The keyboard's jobs, with the input method service created as the system creates it, its input
 * view shown in an activity window and an InputConnection from an EditText handed to it the way
 * the system starts input. Keys are pressed through the view's own touch handling.
 */
package com.qualario.essentials.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.qualario.essentials.services.EssentialsKeyboardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeyboardJobsTest {
    /**
     * The rule launches an empty ComponentActivity that only hosts the editor and the keyboard's
     * input view.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var service: EssentialsKeyboardService
    private lateinit var editor: EditText

    @Before
    fun startInput() {
        service = Robolectric.buildService(EssentialsKeyboardService::class.java).create().get()
        // Deletes the learnt-words file before each test, so typedWordsAreLearnt counts only its
        // own words.
        File(service.filesDir, "user_dict.txt").delete()
        // Views must be created and attached on the main thread, so the editor, the connection and
        // the input view are all set up inside this block.
        compose.runOnUiThread {
            editor = EditText(compose.activity)
            val info = EditorInfo()
            // The EditText fills info and returns the connection that the keyboard's key presses
            // will edit.
            val connection = editor.onCreateInputConnection(info)
            // Sets InputMethodService's private fields by reflection, so the service's current
            // input connection and editor info are the EditText's, as if the system had started
            // input in it.
            InputMethodService::class.java.getDeclaredField("mStartedInputConnection").apply { isAccessible = true }
                .set(service, connection)
            InputMethodService::class.java.getDeclaredField("mInputEditorInfo").apply { isAccessible = true }
                .set(service, info)
            // The editor sits above the keyboard view in one vertical layout, so both are laid out
            // in the same window and the root's coordinates cover every key.
            compose.activity.setContentView(LinearLayout(compose.activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(editor)
                addView(service.onCreateInputView())
            })
        }
        // Lets the first composition and layout finish, so the keys have bounds before any test
        // looks up their centres.
        compose.waitForIdle()
    }

    private val text get() = editor.text.toString()

    /** Taps each character's key; a space taps the space bar. */
    private fun typeKeys(keys: String) = keys.forEach { c -> tap(if (c == ' ') "space" else c.toString()) }

    /**
     * Bounds are taken in root coordinates, which match the root-node gestures in tap and drag.
     */
    private fun center(label: String): Offset = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center

    /**
     * Taps the key labelled [label] at its place on the keyboard view; keys that change their
     * label on press (shift) would lose a node-bound gesture halfway.
     */
    private fun tap(label: String) {
        // The centre is read once before the gesture starts, so a change of label during the press
        // does not matter.
        val at = center(label)
        compose.onRoot().performTouchInput { click(at) }
    }

    /** Drags from the key labelled [label] sideways by [dx] dp. */
    private fun drag(label: String, dx: Float) {
        val at = center(label)
        // A negative dx drags to the left; dp becomes pixels with the touch scope's density.
        compose.onRoot().performTouchInput { swipe(at, at + Offset(dx.dp.toPx(), 0f)) }
        compose.waitForIdle()
    }

    @Test
    fun typingShiftAndSymbols() {
        typeKeys("hi")
        // One shift makes the next letter upper case and then returns to lower case, so "H" is
        // tapped by its capital label and "i" by its small one.
        tap("⇧")
        typeKeys("H")
        typeKeys("i")
        // Two taps lock upper case for "AB"; the lock key then reads ⇪, and tapping it unlocks
        // before symbols "1" and letters "c"; the result is "hiHiAB1c".
        tap("⇧")
        tap("⇧")
        typeKeys("AB")
        tap("⇪")
        tap("?123")
        typeKeys("1")
        tap("ABC")
        typeKeys("c")
        assertEquals("hiHiAB1c", text)
    }

    @Test
    fun backspaceDeletesRepeatsAndSwipesAWord() {
        typeKeys("hello world")
        compose.onNodeWithText("⌫").performClick()
        assertEquals("hello worl", text)
        // Held 660 ms: repeats at 500, 550, 600 and 650 ms, and one more delete on release.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("⌫").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(660)
        compose.onNodeWithText("⌫").performTouchInput { up() }
        // Turns automatic clock advance back on, so later idles and gestures run at normal speed.
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        assertEquals("hello", text)
        typeKeys(" world")
        // A 118 dp left drag on backspace removes the whole word "world" and leaves the space
        // before it.
        drag("⌫", -118f)
        assertEquals("hello ", text)
    }

    @Test
    fun spaceDragMovesSelectsAndJumpsWords() {
        typeKeys("hello world")
        // A left drag on the space bar moves the cursor without typing; the cursor must land
        // inside the text, neither at 0 nor at the end at 11.
        drag("space", -150f)
        assertEquals("hello world", text)
        assertTrue(editor.selectionStart in 1..10 && editor.selectionStart == editor.selectionEnd)
        val moved = editor.selectionStart

        tap("⇧")
        // With shift on, the same drag extends a selection instead: the start stays where the
        // cursor was and the end moves left of it.
        drag("space", -120f)

        assertEquals(moved, editor.selectionStart)
        assertTrue(editor.selectionEnd < moved)

        // Holding the symbols key while the space bar is dragged jumps a word at a time (a drag
        // of this length moves ten characters without it), and releasing it leaves symbols.
        tap("⇧")
        // Shift was tapped once before the selection drag; one more tap locks it and ⇪ unlocks, so
        // letters are lower case again.
        tap("⇪")
        // 27 is the length of the text, so the cursor starts at its end.
        compose.runOnUiThread { editor.setText("one two three four five six"); editor.setSelection(27) }
        val sym = center("?123")
        val space = center("space")
        // Pointer 0 holds the symbols key while pointer 1 drags the space bar 20 × 8 = 160 dp
        // left; the jump by words reaches the start, 0.
        compose.onRoot().performTouchInput {
            down(0, sym)
            down(1, space)
            repeat(20) { moveBy(1, Offset(-8.dp.toPx(), 0f)) }
            up(1)
            up(0)
        }
        compose.waitForIdle()
        assertEquals(0, editor.selectionStart)
        assertEquals(0, editor.selectionEnd)
        // The "?123" label still showing means the letters page is back once the symbols key is
        // released.
        compose.onNodeWithText("?123").assertExists()
    }

    @Test
    fun aTouchBetweenKeysTypesTheNearestKey() {
        val q = center("q")
        val w = center("w")
        // The midpoint between q and w plus 1 dp is nearer to w, so that is the key that types.
        compose.onRoot().performTouchInput { click(Offset((q.x + w.x) / 2 + 1.dp.toPx(), q.y)) }
        compose.waitForIdle()
        assertEquals("w", text)
    }

    @Test
    fun longPressOffersAccentsAndSlidingPicksOne() {
        compose.onNodeWithText("e").performTouchInput {
            down(center)
            // 800 ms of event time passes the long-press delay; the small moves stay on "e", and
            // the 60 dp slide right lands on "é" in the accent row.
            advanceEventTime(800)
            moveBy(Offset(1f, 0f))
            moveBy(Offset(1f, 0f))
            moveBy(Offset(60.dp.toPx(), 0f))
            up()
        }
        compose.waitForIdle()
        assertEquals("é", text)
    }

    @Test
    fun clipboardHistoryPastesAndSwipeDeletes() {
        val clipboard = service.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "first clip"))
        clipboard.setPrimaryClip(ClipData.newPlainText("b", "second clip"))
        compose.onNodeWithText("Clipboard").performClick()
        // Swiping the older clip left removes it from the history, which then holds only "second
        // clip".
        compose.onNodeWithText("first clip").performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(listOf("second clip"), service.clipboardHistory.toList())
        compose.onNodeWithText("second clip").performClick()
        assertEquals("second clip", text)
        // fetchSemanticsNode throws when no node matches, so this asserts that pasting returns the
        // keyboard to the letters page.
        compose.onNodeWithText("?123").fetchSemanticsNode()
    }

    @Test
    fun kaomojiPageInsertsTheChosenOne() {
        compose.onNodeWithText("Kaomoji").performClick()
        // The kaomoji page shows one category at a time; "(T_T)" is looked up only after "Sad" is
        // chosen.
        compose.onNodeWithText("Sad").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("(T_T)").performClick()
        assertEquals("(T_T)", text)
    }

    @Test
    fun typedWordsAreLearnt() {
        // "hello" is typed twice and "hi" once; the period ends the second "hello", and each line
        // of the file is a word followed by its count.
        typeKeys("hello hi hello.")
        assertEquals(listOf("hello 2", "hi 1"), File(service.filesDir, "user_dict.txt").readLines())
    }
}
