/*
 * Applies the mode action by passing its id, name and active flag to ZenModeController and
 * returning that controller's result.
 */
package com.qualario.essentials.services.automation.executors

import com.qualario.essentials.domain.controller.ZenModeController
import com.qualario.essentials.domain.diy.Action

suspend fun Action.SetMode.execute(): ZenModeController.Result {
    return ZenModeController.setActive(modeId, modeName, active)
}
