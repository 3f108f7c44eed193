/*
 * Marks the shell extras (ShellBinding and what rests on it) as an API that may still change:
 * code that uses them must opt in, or the compiler reports an error.
 */
package eu.velrerio.porter.sdk.extras

/** The shell extras may change without notice; opt in to use them. */
@RequiresOptIn(message = "The shell extras of the Porter SDK may still change.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class ExperimentalShellApi
