/*
 * The app's input method. The system binds it (BIND_INPUT_METHOD, res/xml/method.xml) and asks it
 * for its input view: a ComposeView showing EssentialsKeyboard, with this service as the view's
 * lifecycle and saved-state owner. What the keyboard types goes to the editor's InputConnection:
 * text is committed, delete removes the selection or the character before the cursor, enter
 * performs the editor's action or types a new line, and cursor moves step one character or one
 * word, extending the selection while shift is held. Each word ended by a space or punctuation is
 * learnt into the user dictionary (filesDir/user_dict.txt, one "word count" line per word). The
 * clipboard history keeps the latest clips copied while the service runs.
 */
package com.qualario.essentials.services

import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.ime.EssentialsKeyboard
import com.qualario.essentials.ui.theme.EssentialsTheme
import java.io.File

class EssentialsKeyboardService : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    private lateinit var settings: SettingsRepository
    private lateinit var clipboard: ClipboardManager

    /** The latest clips, newest first, without repeats. */
    val clipboardHistory = mutableStateListOf<String>()

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { rememberPrimaryClip() }

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        settings = SettingsRepository(this)
        clipboard = getSystemService(ClipboardManager::class.java)!!
        clipboard.addPrimaryClipChangedListener(clipListener)
        rememberPrimaryClip()
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        window.window?.decorView?.let {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
        return ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@EssentialsKeyboardService)
            setViewTreeSavedStateRegistryOwner(this@EssentialsKeyboardService)
            setContent {
                EssentialsTheme {
                    EssentialsKeyboard(
                        onType = ::type,
                        onKeyPress = ::pressKey,
                        onCursorMove = ::moveCursor,
                        canDelete = ::canDelete,
                        clipboardHistory = clipboardHistory,
                        onDeleteClipboardItem = { clipboardHistory.remove(it) },
                        isHapticsEnabled = settings.getBoolean(KEY_HAPTICS, true),
                        hapticStrength = 0.5f,
                        keyHeight = settings.getInt(KEY_HEIGHT, 54).dp,
                        keyPadding = settings.getInt(KEY_PADDING, 3).dp,
                        keyRoundness = 10.dp
                    )
                }
            }
        }
    }

    private fun rememberPrimaryClip() {
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrEmpty()) return
        clipboardHistory.remove(text)
        clipboardHistory.add(0, text)
        while (clipboardHistory.size > MAX_CLIPS) clipboardHistory.removeAt(clipboardHistory.lastIndex)
    }

    /** Commits [text]; a space or punctuation first learns the word it ends. */
    private fun type(text: String) {
        val ic = currentInputConnection ?: return
        if (text.none { it.isLetterOrDigit() }) {
            val word = ic.getTextBeforeCursor(MAX_WORD, 0)?.toString().orEmpty().takeLastWhile { it.isLetter() }
            if (word.length > 1) learnWord(word)
        }
        ic.commitText(text, 1)
    }

    private fun pressKey(keyCode: Int) {
        val ic = currentInputConnection ?: return
        when (keyCode) {
            KeyEvent.KEYCODE_DEL ->
                if (ic.getSelectedText(0).isNullOrEmpty()) ic.deleteSurroundingText(1, 0) else ic.commitText("", 1)
            KeyEvent.KEYCODE_ENTER -> {
                val options = currentInputEditorInfo?.imeOptions ?: 0
                val action = options and EditorInfo.IME_MASK_ACTION
                if (action > EditorInfo.IME_ACTION_NONE && options and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0) {
                    ic.performEditorAction(action)
                } else {
                    type("\n")
                }
            }
            else -> sendDownUpKeyEvents(keyCode)
        }
    }

    private fun canDelete(): Boolean {
        val ic = currentInputConnection ?: return false
        return !ic.getTextBeforeCursor(1, 0).isNullOrEmpty() || !ic.getSelectedText(0).isNullOrEmpty()
    }

    /**
     * Moves the cursor one step left or right ([keyCode] is a DPAD key), a word at a time with
     * [jumpWord]; with [select] the selection's start stays and its end moves.
     */
    private fun moveCursor(keyCode: Int, select: Boolean, jumpWord: Boolean) {
        val ic = currentInputConnection ?: return
        val extracted = ic.getExtractedText(ExtractedTextRequest(), 0) ?: return
        val text = extracted.text?.toString().orEmpty()
        val start = extracted.selectionStart
        val end = extracted.selectionEnd
        val left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
        var pos = end
        if (jumpWord) {
            if (left) {
                while (pos > 0 && !text[pos - 1].isLetterOrDigit()) pos--
                while (pos > 0 && text[pos - 1].isLetterOrDigit()) pos--
            } else {
                while (pos < text.length && !text[pos].isLetterOrDigit()) pos++
                while (pos < text.length && text[pos].isLetterOrDigit()) pos++
            }
        } else {
            pos = (pos + if (left) -1 else 1).coerceIn(0, text.length)
        }
        ic.setSelection(if (select) start else pos, pos)
    }

    /** Adds one to [word]'s count in the user dictionary, writing the word in lower case. */
    private fun learnWord(word: String) {
        val file = File(filesDir, USER_DICT)
        val counts = linkedMapOf<String, Long>()
        if (file.exists()) file.forEachLine { line ->
            val parts = line.split(" ")
            if (parts.size >= 2) counts[parts[0]] = parts[1].toLongOrNull() ?: 1L
        }
        val key = word.lowercase()
        counts[key] = (counts[key] ?: 0L) + 1
        file.writeText(counts.entries.joinToString("\n") { "${it.key} ${it.value}" })
        settings.putLong("user_dict_last_update", System.currentTimeMillis())
    }

    companion object {
        const val KEY_HAPTICS = "keyboard_haptics"
        const val KEY_HEIGHT = "keyboard_height"
        const val KEY_PADDING = "keyboard_padding"
        private const val USER_DICT = "user_dict.txt"
        private const val MAX_CLIPS = 20
        private const val MAX_WORD = 48
    }
}
