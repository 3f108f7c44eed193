/*
 * The app's own settings: the pitch-black theme switch, the translation-mode switch (its warning
 * sheet first), the open-source credits (licences sheet), what's new (WhatsNewCustomContent in a sheet), the backup section (automatic backups, export and import of the settings) and the
 * permissions section, one card per permission (PermissionUIHelper builds them
 * from the view model's current state), with a "grant all" action. The list starts collapsed to its
 * missing permissions unless the intent carries "expand_permissions" = true. Coming back to the
 * screen re-reads every permission.
 */
package com.qualario.essentials

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.translation.TranslationManager
import com.qualario.essentials.translation.ui.TranslationWarningBottomSheet
import com.qualario.essentials.ui.components.ReusableTopAppBar
import com.qualario.essentials.ui.components.buttons.ListExpandToggleButton
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.cards.PermissionCard
import com.qualario.essentials.ui.features.system.SettingsBackupSection
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.ui.core.sheets.LicensesBottomSheet
import com.qualario.essentials.ui.core.sheets.EssentialsBottomSheet
import com.qualario.essentials.ui.components.WhatsNewCustomContent
import com.qualario.essentials.ui.theme.EssentialsTheme
import com.qualario.essentials.utils.PermissionUIHelper
import com.qualario.essentials.viewmodels.MainViewModel
import kotlinx.coroutines.launch

/**
 * Draws the settings screen from one MainViewModel scoped to this activity, and calls check on it
 * in every onResume. The "expand_permissions" extra is read once in onCreate and only seeds a
 * remembered flag; after that the toggle button owns it. The permission items are rebuilt on each
 * recomposition from the view model and then filtered by isGranted, so the card list follows the
 * view model's state. Each sheet has a remembered boolean that its row sets and the sheet's
 * callback clears.
 */
class SettingsActivity : ComponentActivity() {

    /**
     * The viewModels() delegate gives this screen its own MainViewModel, separate from
     * MainActivity's and FeatureSettingsActivity's instances.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * onResume also follows onCreate on first start, so check runs before the screen is first
     * shown as well as on every return from another screen.
     */
    override fun onResume() {
        super.onResume()
        // Called on each resume, so states the user changed in system screens are read again when
        // they return here.
        viewModel.check(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default is false, so without the extra the list starts showing only permissions that
        // are not granted.
        val expandPermissions = intent.getBooleanExtra("expand_permissions", false)
        setContent {
            // Read through the delegate, so the theme and the switch below both follow the same
            // state.
            val isPitchBlack by viewModel.isPitchBlackThemeEnabled
            EssentialsTheme(pitchBlackTheme = isPitchBlack) {
                // The scope is cancelled when the content leaves composition, together with any
                // grant coroutine still running.
                val scope = rememberCoroutineScope()
                // remember (not rememberSaveable) means a recreated activity starts again from the
                // intent's value, dropping the user's toggle.
                var showAll by remember { mutableStateOf(expandPermissions) }
                val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
                Scaffold(
                    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
                    topBar = {
                        ReusableTopAppBar(
                            title = stringResource(R.string.label_settings),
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
                        // The switch's checked state is the same isPitchBlack that drives the
                        // theme, so both change together once the view model updates it.
                        IconToggleItem(
                            iconRes = R.drawable.rounded_dark_mode_24,
                            title = stringResource(R.string.setting_pitch_black_theme_title),
                            description = stringResource(R.string.setting_pitch_black_theme_desc),
                            isChecked = isPitchBlack,
                            onCheckedChange = { viewModel.setPitchBlackThemeEnabled(it) }
                        )
                        // While true, the translation warning sheet is shown below.
                        var showTranslationWarning by remember { mutableStateOf(false) }
                        // Turning the switch on only raises the warning, so the mode itself is not
                        // set in this handler; turning it off disables the mode at once.
                        IconToggleItem(
                            iconRes = R.drawable.rounded_translate_24,
                            title = stringResource(R.string.settings_translate_mode),
                            description = stringResource(R.string.settings_translate_mode_desc),
                            isChecked = TranslationManager.isTranslationModeEnabled().value,
                            onCheckedChange = {
                                if (it) showTranslationWarning = true
                                else TranslationManager.setTranslationModeEnabled(this@SettingsActivity, false)
                            }
                        )
                        // The lambda handed to the sheet clears the flag, which removes the sheet
                        // on the next composition.
                        if (showTranslationWarning) TranslationWarningBottomSheet { showTranslationWarning = false }
                        // licences: the open-source credits sheet
                        var showLicenses by remember { mutableStateOf(false) }
                        // With showToggle false the row is used as a button that opens the
                        // licences sheet.
                        IconToggleItem(
                            title = stringResource(R.string.licenses_credits_title),
                            description = stringResource(R.string.licenses_credits_subtitle),
                            showToggle = false,
                            onClick = { showLicenses = true }
                        )
                        // Shown while the flag is true; the sheet's callback clears the flag,
                        // which removes it.
                        if (showLicenses) LicensesBottomSheet { showLicenses = false }
                        // what's new: the features new in this version, in a sheet
                        var showWhatsNew by remember { mutableStateOf(false) }
                        // Works like the licences row, with its own flag and sheet.
                        IconToggleItem(
                            title = stringResource(R.string.whats_new_title),
                            description = stringResource(R.string.whats_new_subtitle),
                            showToggle = false,
                            onClick = { showWhatsNew = true }
                        )
                        // The generic bottom sheet's dismiss callback clears the flag; its content
                        // is the what's-new list with 24.dp and 8.dp padding.
                        if (showWhatsNew) EssentialsBottomSheet(onDismissRequest = { showWhatsNew = false }) {
                            WhatsNewCustomContent(Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                        }
                        // The backup section takes no arguments from this screen.
                        SettingsBackupSection()
                        Text(
                            stringResource(R.string.settings_section_permissions),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                        // The activity is passed twice, as the first and last argument, alongside
                        // the view model; the list is rebuilt on every recomposition.
                        val items = PermissionUIHelper.getAllPermissionItems(this@SettingsActivity, viewModel, this@SettingsActivity)
                        // Example: 5 items with 3 granted shows all 5 when expanded and 2 when
                        // collapsed. When everything is granted, the collapsed list is empty and
                        // the container holds nothing.
                        val shown = if (showAll) items else items.filter { !it.isGranted }
                        RoundedCardContainer {
                            // Unlike FeatureSettingsActivity, each card here also receives the
                            // features that depend on that permission.
                            shown.forEach { perm ->
                                PermissionCard(perm, perm.dependentFeatures)
                            }
                        }
                        // The button flips showAll; the two string resources label the expanded
                        // and collapsed states.
                        ListExpandToggleButton(
                            isExpanded = showAll,
                            onClick = { showAll = !showAll },
                            expandedTextRes = R.string.action_hide_granted,
                            collapsedTextRes = R.string.action_show_granted
                        )
                        // grantPermissions runs in the remembered scope with the view model and
                        // activity, and the next onResume check re-reads whatever it changed.
                        Button(
                            onClick = { scope.launch { grantPermissions(viewModel, this@SettingsActivity) } },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The button's label is a single string resource.
                            Text(stringResource(R.string.permission_grant_action))
                        }
                    }
                }
            }
        }
    }
}
