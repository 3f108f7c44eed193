/*
 * The shift key's three states: off, on for the next letter only, and locked on.
 */
package com.qualario.essentials.ui.ime

enum class ShiftState { OFF, ON, LOCKED }
