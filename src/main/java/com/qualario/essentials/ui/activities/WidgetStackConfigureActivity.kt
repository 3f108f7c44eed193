/*
 * The widget stack's configure step, which the launcher opens when a stack widget is placed: the
 * stack's screen, with the unsupported notes refreshed every second while it is shown
 * (pollUnsupported), and Done, which confirms the widget to the launcher. Leaving otherwise
 * cancels the placement.
 */
package com.qualario.essentials.ui.activities

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.features.widgets.WidgetStackSettingsUI
import com.qualario.essentials.ui.theme.EssentialsTheme
import kotlinx.coroutines.launch

/**
 * Reads the widget id from the launcher's intent and sets a cancelled result for it at once. Done
 * swaps that for RESULT_OK with the same intent; back and the top bar's back leave the cancel in
 * place, so the placement is dropped. unsupported is public snapshot state passed to the settings
 * UI, so a change to it from code holding this activity recomposes the screen.
 */
class WidgetStackConfigureActivity : ComponentActivity() {

    /** The stacked widget ids the stack can't show, as StackHost last reported them. */
    var unsupported: Set<Int> by mutableStateOf(emptySet())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the id is INVALID_APPWIDGET_ID, and the result intent still carries
        // that value.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Cancelled is set before any UI, so any way of leaving other than Done reports
        // cancellation to the launcher.
        setResult(RESULT_CANCELED, result)
        // repeatOnLifecycle runs pollUnsupported while the activity is at least STARTED, cancels
        // it on stop and starts it afresh on the next start. The launch only ends when the
        // activity is destroyed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { pollUnsupported(this@WidgetStackConfigureActivity) }
        }
        setContent {
            // No pitch-black flag is passed here, so the theme's default is used.
            EssentialsTheme {
                Scaffold(
                    topBar = {
                        ReusableTopAppBar(
                            title = stringResource(R.string.feat_widget_stack_title),
                            showBackButton = true,
                            onBackClick = { finish() },
                            scrollBehavior = null
                        )
                    },
                    floatingActionButton = {
                        ExtendedFloatingActionButton(onClick = {
                            setResult(RESULT_OK, result)
                            finish()
                        }) { Text(stringResource(R.string.widget_stack_done)) }
                    }
                ) { innerPadding ->
                    WidgetStackSettingsUI(
                        unsupported = unsupported,
                        modifier = Modifier.padding(innerPadding).fillMaxSize()
                            .verticalScroll(rememberScrollState()).padding(16.dp)
                    )
                }
            }
        }
    }
}
