/*
 * Stand-in for ML Kit GenAI's schema provider interface (no registry serves the library): hands
 * the model the class it should produce and that class's schema.
 */
package com.google.mlkit.genai.schema.guided

import kotlin.reflect.KClass

interface GenerableProvider {
    val targetClass: KClass<*>
    val generableDetail: GenerableDetail<*>
}
