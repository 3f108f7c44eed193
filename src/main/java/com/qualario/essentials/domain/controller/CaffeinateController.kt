/*
 * The shared state of caffeinate (keeping the screen awake): whether it is running and whether it
 * is starting. Both flows start false and stay false until the caffeinate service, which is not
 * written yet, drives them.
 */
package com.qualario.essentials.domain.controller

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CaffeinateController {
    private val active = MutableStateFlow(false)
    private val starting = MutableStateFlow(false)

    val isActive: StateFlow<Boolean> = active.asStateFlow()
    val isStarting: StateFlow<Boolean> = starting.asStateFlow()
}
