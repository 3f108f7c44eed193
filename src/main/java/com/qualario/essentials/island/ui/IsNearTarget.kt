/*
 * True when live is within 6 of a positive target, e.g. 106 against 100; a zero target never
 * matches.
 */
package com.qualario.essentials.island.ui

import kotlin.math.abs

fun isNearTarget(pair: Pair<Int, Int>): Boolean {
    val (live, target) = pair
    return target > 0 && abs(live - target) <= 6
}
