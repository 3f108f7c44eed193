/*
 * The stepped volume keys: the target stays in range and the hold repeat slows with bigger steps.
 */
package com.qualario.essentials.services

import com.qualario.essentials.services.handlers.VolumeStepMath
import org.junit.Assert.assertEquals
import org.junit.Test

class VolumeStepMathTest {

    @Test
    fun targetIsClampedAndRepeatScalesWithSteps() {
        assertEquals(9, VolumeStepMath.target(6, 0, 15, 3, raise = true))
        assertEquals(15, VolumeStepMath.target(14, 0, 15, 3, raise = true))
        assertEquals(0, VolumeStepMath.target(2, 0, 15, 3, raise = false))
        assertEquals(150L, VolumeStepMath.repeatIntervalMs(1))
        assertEquals(300L, VolumeStepMath.repeatIntervalMs(3))
    }
}
