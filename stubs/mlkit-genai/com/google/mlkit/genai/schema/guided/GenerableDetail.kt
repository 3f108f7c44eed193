/*
 * Stand-in for ML Kit GenAI's schema description (no registry serves the library): the
 * description of a Generable class and one GuideDetail per field, as the schema provider builds
 * them. A plain value holder.
 */
package com.google.mlkit.genai.schema.guided

import kotlin.reflect.KClass

class GenerableDetail<T : Any>(
    val description: String,
    val guideDetails: List<GuideDetail>
) {
    /** One field: its name and type, whether it may be absent, and its limits. */
    class GuideDetail(
        val name: String,
        val type: KClass<*>,
        val isOptional: Boolean,
        val description: String,
        val minItems: Int?,
        val maxItems: Int?,
        val minValue: Number?,
        val maxValue: Number?,
        val enumValues: Array<String>?,
        val isEnumerable: Boolean,
        val collectionType: KClass<*>?
    )
}
