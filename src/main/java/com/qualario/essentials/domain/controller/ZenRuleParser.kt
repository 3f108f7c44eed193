/*
 * Normalizes a getAutomaticZenRules result into an id-to-rule map: null gives an empty map, a Map
 * is returned with an unchecked cast, and anything else is read as a list wrapper.
 */
package com.qualario.essentials.domain.controller

/**
 * Turn a `getAutomaticZenRules()` result into an id->rule map, whichever shape it comes back in.
 */
@Suppress("UNCHECKED_CAST")
fun <T> parseZenRules(result: Any?): Map<String, T> {
    if (result == null) return emptyMap()
    if (result is Map<*, *>) return result as Map<String, T>

    // Otherwise a list wrapper: getList() yields entries holding mId and mRule fields.
    val zenRules = result.javaClass.getMethod("getList").invoke(result) as List<Any>
    // Each entry's private mId and mRule fields are read reflectively, and a repeated id keeps its
    // last entry.
    return zenRules.associate { entry ->
        val entryClass = entry.javaClass
        val id = entryClass.getDeclaredField("mId").apply { isAccessible = true }.get(entry) as String
        val rule = entryClass.getDeclaredField("mRule").apply { isAccessible = true }.get(entry) as T
        id to rule
    }
}
