/*
 * Names the two queue arrangements, Stack and Overlap.
 */
package com.qualario.essentials.island.ui

enum class QueueStyle {
    Stack, Overlap
}
