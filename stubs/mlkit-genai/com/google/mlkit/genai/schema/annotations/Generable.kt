/*
 * Stand-in for ML Kit GenAI's schema annotation (no registry serves the library): marks a class as
 * the structured output of an on-device model, with a description the model reads. It only
 * carries its value; nothing here processes it.
 */
package com.google.mlkit.genai.schema.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Generable(val description: String = "")
