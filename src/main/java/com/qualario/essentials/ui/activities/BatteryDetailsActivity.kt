/*
 * The battery details screen that a tap on the Batteries widget opens. It shows the broadcast's
 * readings at once and reads the rest (BatteryManager's properties, the power supply files, the
 * thermal zones) on a background thread, showing loading rows until they arrive. A refresh from the
 * content (after the stats were reset or the permission granted) reads everything again, as does
 * coming back to the screen.
 */
package com.qualario.essentials.ui.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.qualario.essentials.R
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.components.battery.BatteryInfoTabContent
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.battery.BatteryInfoUtil
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatteryDetailsActivity : ComponentActivity() {

    private var details by mutableStateOf<com.qualario.essentials.utils.battery.BatteryDetails?>(null)
    private var loadingAdvanced by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pitchBlack = SettingsRepository(this).getBoolean(MainViewModel.KEY_PITCH_BLACK_THEME)
        setContent {
            EssentialsTheme(pitchBlackTheme = pitchBlack) {
                val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
                Scaffold(
                    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
                    topBar = {
                        ReusableTopAppBar(
                            title = stringResource(R.string.battery_details_title),
                            showBackButton = true,
                            onBackClick = { finish() },
                            scrollBehavior = scrollBehavior
                        )
                    }
                ) { innerPadding ->
                    Column(
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        details?.let { BatteryInfoTabContent(it, loadingAdvanced, onRefresh = ::load) }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    /** Shows the broadcast's readings now and the full reading once it has been taken. */
    private fun load() {
        details = BatteryInfoUtil.readBasic(this)
        loadingAdvanced = true
        lifecycleScope.launch {
            details = withContext(Dispatchers.IO) { BatteryInfoUtil.read(this@BatteryDetailsActivity) }
            loadingAdvanced = false
        }
    }
}
