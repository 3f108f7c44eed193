/*
 * Stands in for the @AppFunctionSerializable annotation of the androidx.appfunctions library,
 * which no registry serves here. It marks a class whose values travel to and from agents as
 * AppFunctionData; its converter is the hand-written `$<Name>Factory` beside it.
 */
package androidx.appfunctions

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class AppFunctionSerializable
