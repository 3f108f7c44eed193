/*
 * Stand-in for ML Kit GenAI's field annotation (no registry serves the library): describes one
 * field of a Generable class to the model, optionally with its allowed values and list sizes.
 */
package com.google.mlkit.genai.schema.annotations

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Guide(
    val description: String = "",
    val enumValues: Array<String> = [],
    val minItems: Int = -1,
    val maxItems: Int = -1
)
