/*
 * Translation mode and the user's own translations. Translation mode is a switch (SettingsActivity
 * turns it on after the warning sheet): while it is on, the app outlines its translatable texts and
 * a long press on one opens the translation menu. An edit is the user's text for one string key
 * in one locale; the places that show a translatable text read it through getOverriddenText, so a
 * saved edit replaces the text where it stands. Both the switch and the edits are Compose state
 * (reads recompose when they change) backed by one SharedPreferences file, so they survive a
 * restart. The preferences are reached through the application context, given once at the app's
 * start (init) or by any member that takes a Context; before that the mode is off and there are no
 * edits.
 */
package com.qualario.essentials.translation

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.qualario.essentials.R
import java.util.Locale

object TranslationManager {

    private const val PREFS_NAME = "translation_prefs"
    private const val KEY_MODE = "translation_mode"
    // Edits are stored as "edit:<locale>:<key>" = text.
    private const val EDIT_PREFIX = "edit:"
    // The translation sheet's target when the app is shown in English (see TranslationBottomSheet).
    private const val ENGLISH_DEVICE_TARGET = "si"

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private val translationMode = mutableStateOf(false)
    // "<locale>:<key>" → edited text
    private val edits = mutableStateMapOf<String, String>()
    // Text → string key, for the language the index was built in (see resolveKey).
    private var textIndex: Pair<Locale, Map<String, String>>? = null

    /**
     * Binds the manager to the app's preferences and loads the switch and the edits from them.
     * Called at the app's start; a later call with the same application does nothing.
     */
    fun init(context: Context) {
        val app = context.applicationContext ?: context
        if (app === appContext) return
        appContext = app
        val store = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = store
        translationMode.value = store.getBoolean(KEY_MODE, false)
        edits.clear()
        store.all.forEach { (name, value) ->
            if (name.startsWith(EDIT_PREFIX) && value is String) edits[name.removePrefix(EDIT_PREFIX)] = value
        }
        textIndex = null
    }

    /** Whether translation mode is on, as state that recomposes its readers when it changes. */
    fun isTranslationModeEnabled(): State<Boolean> = translationMode

    /** Turns translation mode on or off and keeps the choice across restarts. */
    fun setTranslationModeEnabled(context: Context, enabled: Boolean) {
        init(context)
        translationMode.value = enabled
        prefs?.edit()?.putBoolean(KEY_MODE, enabled)?.apply()
    }

    /** The user's edit of [key] in [locale], or [original] when there is none. */
    fun getOverriddenText(key: String, locale: String, original: String): String =
        edits[editId(key, locale)] ?: original

    /**
     * The text of the string resource [id] as the app shows it in [context], with the user's edit
     * in its place. The edit shown is the one for the app's language; while translation mode is on
     * in English, it is the one for the translation sheet's default target, so that a translator
     * sees the edit where the text stands.
     */
    fun getOverriddenText(context: Context, @StringRes id: Int): String {
        init(context)
        val original = context.getString(id)
        val key = resolveKey(context, id) ?: return original
        val language = context.resources.configuration.locales[0].language
        val locale = if (language == "en" && translationMode.value) ENGLISH_DEVICE_TARGET else language
        return getOverriddenText(key, locale, original)
    }

    /**
     * Stores [edited] as the text of [key] in [locale]. An edit equal to [original] (the text the
     * app ships for that locale) is no edit: it removes the stored one instead.
     */
    fun addEdit(key: String, locale: String, original: String, edited: String) {
        if (edited == original) return removeEdit(key, locale)
        edits[editId(key, locale)] = edited
        prefs?.edit()?.putString(EDIT_PREFIX + editId(key, locale), edited)?.apply()
    }

    /** Drops the edit of [key] in [locale], so the app's own text shows again. */
    fun removeEdit(key: String, locale: String) {
        edits.remove(editId(key, locale))
        prefs?.edit()?.remove(EDIT_PREFIX + editId(key, locale))?.apply()
    }

    /**
     * The string key that [value] stands for, or null when it names no string of the app: a string
     * resource id gives its name; a String is taken as a key when a string resource has that name,
     * otherwise as a text, whose key is the string whose text (in the current language) it is; any
     * other value is looked up by its toString().
     */
    fun resolveKey(context: Context, value: Any?): String? {
        init(context)
        val res = context.resources
        return when (value) {
            null -> null
            is Int -> runCatching {
                if (res.getResourceTypeName(value) == "string") res.getResourceEntryName(value) else null
            }.getOrNull()
            is String -> {
                if (value.isBlank()) return null
                val id = res.getIdentifier(value, "string", context.packageName)
                if (id != 0) value else keyOfText(context, value)
            }
            else -> resolveKey(context, value.toString())
        }
    }

    private fun keyOfText(context: Context, text: String): String? {
        val locale = context.resources.configuration.locales[0]
        val index = textIndex?.takeIf { it.first == locale }?.second
            ?: R.string::class.java.fields.mapNotNull { field ->
                runCatching { context.getString(field.getInt(null)) to field.name }.getOrNull()
            }.toMap().also { textIndex = locale to it }
        return index[text]
    }

    private fun editId(key: String, locale: String) = "$locale:$key"
}
