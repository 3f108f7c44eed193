/*
 * How a queue shows the items that don't fit its icons: a number, a dot, or nothing.
 */
package com.qualario.essentials.island.model

enum class QueueOverflow { Number, Dot, None }
