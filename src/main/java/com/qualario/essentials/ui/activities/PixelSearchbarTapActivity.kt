/*
 * What a tap on the search bar widget opens when its tap action is on. It shows nothing itself: it
 * runs the actions of the enabled search bar automations (DIY automations of type PIXEL_SEARCHBAR)
 * in order and closes; with none set up it opens the search-results screen instead.
 */
package com.qualario.essentials.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.qualario.essentials.domain.diy.Automation
import com.qualario.essentials.domain.diy.DIYRepository
import com.qualario.essentials.services.automation.executors.CombinedActionExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PixelSearchbarTapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DIYRepository.init(this)
        val actions = DIYRepository.automations.value
            .filter { it.type == Automation.Type.PIXEL_SEARCHBAR && it.isEnabled }
            .flatMap { it.actionList }
        if (actions.isEmpty()) {
            startActivity(Intent(this, PixelSearchResultsActivity::class.java))
        } else {
            // The actions outlive this screen, which closes at once.
            val appContext = applicationContext
            CoroutineScope(Dispatchers.Main).launch { CombinedActionExecutor.executeAll(appContext, actions) }
        }
        finish()
    }
}
