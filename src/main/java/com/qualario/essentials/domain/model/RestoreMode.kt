/*
 * How Shut-Up! brings the settings back once a configured app leaves the front: by itself after
 * the restore delay, or through a notification, posted after the delay, that the user taps.
 */
package com.qualario.essentials.domain.model

enum class RestoreMode { AUTOMATIC, NOTIFICATION }
