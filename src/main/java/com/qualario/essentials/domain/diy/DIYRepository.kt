/*
 * The user's automations, kept in memory as a StateFlow and on disk as one JSON file
 * (files/diy_automations.json, written whole through AtomicFile on every change, so a crash never
 * leaves half a file). init reads the file synchronously, so `automations.value` holds the stored
 * list as soon as it returns; calling it again reads the file again. Actions, triggers and states
 * are sealed families: each is stored as {"type": <class name>, "data": <its fields>}, only the
 * fields that carry a Gson name are written, and a data object is read back as its single
 * instance. An entry whose type this version doesn't know is dropped when the file is read.
 */
package com.qualario.essentials.domain.diy

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DIYRepository {
    private const val TAG = "DIYRepository"
    private const val FILE_NAME = "diy_automations.json"

    private val sealedBases = listOf(Action::class.java, Trigger::class.java, State::class.java)

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(SealedTypeAdapterFactory)
        .setExclusionStrategies(UnnamedFieldsOfSealedTypes)
        .create()

    private val listType = object : TypeToken<List<Automation>>() {}.type

    private val _automations = MutableStateFlow<List<Automation>>(emptyList())

    /** Every stored automation, enabled or not, in the order they were added. */
    val automations: StateFlow<List<Automation>> = _automations.asStateFlow()

    @Volatile
    private var file: AtomicFile? = null

    /** Reads the stored automations from the app's files; a missing file is an empty list. */
    @Synchronized
    fun init(context: Context) {
        val atomicFile = AtomicFile(File(context.applicationContext.filesDir, FILE_NAME))
        file = atomicFile
        _automations.value = if (atomicFile.baseFile.exists()) {
            val text = atomicFile.readFully().toString(Charsets.UTF_8)
            gson.fromJson<List<Automation>>(text, listType).orEmpty().map { it.withoutUnknownActions() }
        } else {
            emptyList()
        }
    }

    /** Adds [automation] at the end and stores the list. */
    fun addAutomation(automation: Automation) = change { it + automation }

    /** Replaces the stored automation that has [automation]'s id. */
    fun updateAutomation(automation: Automation) =
        change { list -> list.map { if (it.id == automation.id) automation else it } }

    fun deleteAutomation(id: String) = change { list -> list.filterNot { it.id == id } }

    /** Switches the automation [id] on or off; a disabled automation stays stored but never runs. */
    fun setAutomationEnabled(id: String, enabled: Boolean) =
        change { list -> list.map { if (it.id == id) it.copy(isEnabled = enabled) else it } }

    /**
     * Adds the automations of an exported file: one automation, or a list, in the stored format.
     * Each gets a new id, so importing a file twice keeps both copies. Returns what was added;
     * text that is not an automation throws.
     */
    fun importAutomations(text: String): List<Automation> {
        val json = JsonParser.parseString(text)
        val read: List<Automation?> = if (json.isJsonArray) gson.fromJson(json, listType)
        else listOf(gson.fromJson(json, Automation::class.java))
        val imported = read.filterNotNull().map { it.withoutUnknownActions().copy(id = UUID.randomUUID().toString()) }
        require(imported.isNotEmpty()) { "No automation in the file" }
        change { it + imported }
        return imported
    }

    @Synchronized
    private fun change(transform: (List<Automation>) -> List<Automation>) {
        val atomicFile = checkNotNull(file) { "DIYRepository.init was not called" }
        val updated = transform(_automations.value)
        val out = atomicFile.startWrite()
        try {
            out.write(gson.toJson(updated, listType).toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(out)
        } catch (e: Exception) {
            atomicFile.failWrite(out)
            throw e
        }
        _automations.value = updated
    }

    /** Entries of unknown types were read as null; the lists keep only the known ones. */
    private fun Automation.withoutUnknownActions(): Automation = copy(
        actionList = actionList.filterNotNull(),
        entryActionList = entryActionList.filterNotNull(),
        exitActionList = exitActionList.filterNotNull()
    )

    /** Leaves out the computed members (title, icon, permissions …) of actions, triggers and states. */
    private object UnnamedFieldsOfSealedTypes : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean =
            f.getAnnotation(SerializedName::class.java) == null &&
                sealedBases.any { it.isAssignableFrom(f.declaringClass) }

        override fun shouldSkipClass(clazz: Class<*>): Boolean = false
    }

    /** Writes and reads Action, Trigger and State values with their concrete type. */
    private object SealedTypeAdapterFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val base = type.rawType.takeIf { it in sealedBases } ?: return null
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) {
                    if (value == null) {
                        out.nullValue()
                        return
                    }
                    val concrete = (value as Any).javaClass
                    val json = JsonObject()
                    json.addProperty("type", concrete.simpleName)
                    if (objectInstance(concrete) == null) {
                        json.add("data", gson.toJsonTree(value, concrete))
                    }
                    gson.toJson(json, out)
                }

                override fun read(reader: JsonReader): T? {
                    val json = JsonParser.parseReader(reader)
                    if (json.isJsonNull) return null
                    val name = json.asJsonObject.get("type").asString
                    val concrete = runCatching { Class.forName(base.name + "$" + name) }.getOrNull()
                        ?.takeIf { base.isAssignableFrom(it) }
                    if (concrete == null) {
                        Log.w(TAG, "Dropping stored ${base.simpleName} of unknown type $name")
                        return null
                    }
                    @Suppress("UNCHECKED_CAST")
                    return (objectInstance(concrete) ?: gson.fromJson(json.asJsonObject.get("data"), concrete)) as T
                }
            }
        }

        /** The single instance of a Kotlin object (its static INSTANCE field), or null for a class. */
        private fun objectInstance(type: Class<*>): Any? =
            runCatching { type.getField("INSTANCE").get(null) }.getOrNull()
    }
}
