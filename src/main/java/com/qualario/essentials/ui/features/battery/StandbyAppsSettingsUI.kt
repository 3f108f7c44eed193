/*
 * The Standby apps page: the installed apps that are not part of the system, each with the standby
 * bucket the device keeps it in now (read through the privileged shell; a spinner while they load).
 * Tapping an app opens a menu of the five buckets and moves that app to the one picked; each row's
 * switch chooses its app for the "chosen apps" row above the list, whose menu moves all the chosen
 * apps together. A moved app shows its new bucket at once, while the commands run on.
 */
package com.qualario.essentials.ui.features.battery

import android.app.usage.UsageStatsManager
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenuItem
import com.qualario.essentials.ui.core.cards.ConfigPickerItem
import com.qualario.essentials.ui.core.cards.IconToggleItem
import com.qualario.essentials.ui.core.containers.RoundedCardContainer
import com.qualario.essentials.viewmodels.MainViewModel
import com.qualario.essentials.viewmodels.setAppStandbyBucket
import com.qualario.essentials.viewmodels.setAppsStandbyBucket
import com.qualario.essentials.viewmodels.setStandbyApps

// Each standby bucket (a UsageStatsManager.STANDBY_BUCKET_* value) with its name, most active first.
private val BUCKETS = linkedMapOf(
    UsageStatsManager.STANDBY_BUCKET_ACTIVE to R.string.standby_bucket_active,
    UsageStatsManager.STANDBY_BUCKET_WORKING_SET to R.string.standby_bucket_working_set,
    UsageStatsManager.STANDBY_BUCKET_FREQUENT to R.string.standby_bucket_frequent,
    UsageStatsManager.STANDBY_BUCKET_RARE to R.string.standby_bucket_rare,
    UsageStatsManager.STANDBY_BUCKET_RESTRICTED to R.string.standby_bucket_restricted
)

@Composable
fun StandbyAppsSettingsUI(viewModel: MainViewModel) {
    val context = LocalContext.current
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    var menuFor by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { viewModel.loadStandbyApps(context) }

    // Shows [bucket] for [packages] in the list.
    fun showBucket(bucket: Int, packages: Set<String>) = viewModel.setStandbyApps(
        viewModel.standbyAppsList.value.map { if (it.packageName in packages) it.copy(bucket = bucket) else it }
    )

    if (viewModel.isStandbyAppsLoading.value) {
        CircularProgressIndicator()
        return
    }
    RoundedCardContainer {
        ConfigPickerItem(
            title = stringResource(R.string.standby_apps_chosen_title),
            description = stringResource(R.string.standby_apps_chosen_desc),
            summary = chosen.size.toString(),
            iconRes = R.drawable.rounded_bedtime_24,
            enabled = chosen.isNotEmpty()
        ) {
            BucketItems {
                viewModel.setAppsStandbyBucket(it, chosen, context)
                showBucket(it, chosen)
            }
        }
    }
    RoundedCardContainer {
        viewModel.standbyAppsList.value.forEach { app ->
            IconToggleItem(
                title = app.label,
                description = BUCKETS[app.bucket]?.let { stringResource(it) },
                isChecked = app.packageName in chosen,
                onCheckedChange = { chosen = if (it) chosen + app.packageName else chosen - app.packageName },
                onClick = { menuFor = app.packageName },
                trailingContent = {
                    SegmentedDropdownMenu(expanded = menuFor == app.packageName, onDismissRequest = { menuFor = null }) {
                        BucketItems {
                            menuFor = null
                            viewModel.setAppStandbyBucket(it, context, app.packageName)
                            showBucket(it, setOf(app.packageName))
                        }
                    }
                }
            )
        }
    }
}

/** The buckets as menu items; [onPick] gets the bucket tapped. */
@Composable
private fun BucketItems(onPick: (Int) -> Unit) = BUCKETS.forEach { (bucket, name) ->
    SegmentedDropdownMenuItem(text = { Text(stringResource(name)) }, onClick = { onPick(bucket) })
}
