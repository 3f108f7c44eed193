/*
 * Whether the custom settings sheet is recording: IDLE until the user starts, RECORDING between
 * the baseline snapshot and the stop that diffs against it.
 */
package com.qualario.essentials.ui.core.sheets

enum class RecordingState { IDLE, RECORDING }
