/*
 * Which volume key a press came from.
 */
package com.qualario.essentials.input

enum class VolumeDirection { UP, DOWN }
