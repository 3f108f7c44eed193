/*
 * Where the camera sits across the top of the screen, and so where the island grows from.
 */
package com.qualario.essentials.island.state

enum class CameraAnchor { Start, End, Center }
