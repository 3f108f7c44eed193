/*
 * Holds ready-made composable lambdas for the freeze settings screen. There are button bodies that
 * pair an icon with a label, standalone icons and labels, an icon chosen by FreezeMode, and one
 * pager page describing a mode. Each value is built once as a property of a singleton object, so
 * callers pass the same lambda instance on every recomposition. None of them hold state, and
 * strings, drawables and dimensions are read from resources when each is composed, so they follow
 * the current locale and theme. Several members share a drawable, so changing one resource changes
 * more than one control.
 */
package com.qualario.essentials.ui.features.system

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualario.essentials.R
import com.qualario.essentials.domain.model.FreezeMode

object ComposableSingletonsFreezeSettingsUIKt {
    
    /**
     * Has a RowScope receiver, so it only fits Row-based slots such as a Button's content; the 8
     * dp Spacer separates the 20 dp icon from the label. The label size takes the raw number of
     * the font_small dimension and reads it as sp, so a 12 dp resource gives 12 sp text.
     */
    val freezeButtonContent: @Composable() (RowScope.() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_mode_cool_24), contentDescription = null, modifier = Modifier.size(20.dp)); Spacer(modifier = Modifier.size(8.dp)); Text(text = stringResource(id = R.string.action_freeze), fontSize = dimensionResource(id = R.dimen.font_small).value.sp) }
    /**
     * Same layout as freezeButtonContent with the cool-off drawable and unfreeze label, so size
     * changes should be made to both.
     */
    val unfreezeButtonContent: @Composable() (RowScope.() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_mode_cool_off_24), contentDescription = null, modifier = Modifier.size(20.dp)); Spacer(modifier = Modifier.size(8.dp)); Text(text = stringResource(id = R.string.action_unfreeze), fontSize = dimensionResource(id = R.dimen.font_small).value.sp) }
    /**
     * These take no receiver, so they fit any slot that accepts a no-argument composable. The
     * icons among them are 18 dp, smaller than the 20 dp icons inside the buttons.
     */
    val freezeAllText: @Composable() (() -> Unit) = { Text(text = stringResource(id = R.string.action_freeze_all)) }
    val freezeIcon: @Composable() (() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_mode_cool_24), contentDescription = null, modifier = Modifier.size(18.dp)) }
    val unfreezeAllText: @Composable() (() -> Unit) = { Text(text = stringResource(id = R.string.action_unfreeze_all)) }
    val unfreezeIcon: @Composable() (() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_mode_cool_off_24), contentDescription = null, modifier = Modifier.size(18.dp)) }
    val exportFreezeText: @Composable() (() -> Unit) = { Text(text = stringResource(id = R.string.action_export_freeze)) }
    /**
     * Export is drawn with the warm-up arrow and import with the cool-down arrow, the same pairing
     * used in exportFreezeButtonContent and importFreezeButtonContent.
     */
    val warmUpIcon: @Composable() (() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_arrow_warm_up_24), contentDescription = null, modifier = Modifier.size(18.dp)) }
    val importFreezeText: @Composable() (() -> Unit) = { Text(text = stringResource(id = R.string.action_import_freeze)) }
    val coolDownIcon: @Composable() (() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_arrow_cool_down_24), contentDescription = null, modifier = Modifier.size(18.dp)) }
    /**
     * The when is used as a value, so it must cover every FreezeMode. Adding an enum value stops
     * this from compiling until an icon is chosen here.
     */
    val freezeModeIcon: @Composable() ((mode: FreezeMode) -> Unit) = { mode ->
        val icon = when (mode) {
            FreezeMode.FREEZE -> R.drawable.rounded_mode_cool_24
            FreezeMode.SUSPEND -> R.drawable.rounded_pause_24
        }
        Icon(painter = painterResource(id = icon), contentDescription = null, modifier = Modifier.size(20.dp))
    }
    
    // Page 0 describes the freeze mode, any other page the suspend mode.
    val freezeModePage: @Composable() (PagerScope.(Int) -> Unit) = { page -> Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(20.dp)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { if (page == 0) { Text(text = stringResource(id = R.string.freeze_mode_description_freeze_title), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge); Text(text = stringResource(id = R.string.freeze_mode_description_freeze_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium); Text(text = stringResource(id = R.string.freeze_mode_description_freeze_warning), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge) } else { Text(text = stringResource(id = R.string.freeze_mode_description_suspend_title), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge); Text(text = stringResource(id = R.string.freeze_mode_description_suspend_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium); Text(text = stringResource(id = R.string.freeze_mode_description_suspend_footer), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall) } } }
    /**
     * Unlike the other icons, these two set a content description from a string resource, so
     * accessibility services can announce them.
     */
    val addTagIcon: @Composable() (RowScope.() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_add_24), contentDescription = stringResource(id = R.string.action_add_tag)) }
    val editTagIcon: @Composable() (() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_edit_24), contentDescription = stringResource(id = R.string.action_update_tag), modifier = Modifier.size(20.dp)) }
    /**
     * The label is held to one line and ends with an ellipsis, so a long translated label is cut
     * short rather than making the button taller.
     */
    val exportFreezeButtonContent: @Composable() (RowScope.() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_arrow_warm_up_24), contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.size(8.dp)); Text(text = stringResource(id = R.string.action_export_freeze), overflow = TextOverflow.Ellipsis, maxLines = 1) }
    val importFreezeButtonContent: @Composable() (RowScope.() -> Unit) = { Icon(painter = painterResource(id = R.drawable.rounded_arrow_cool_down_24), contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.size(8.dp)); Text(text = stringResource(id = R.string.action_import_freeze), overflow = TextOverflow.Ellipsis, maxLines = 1) }
    /**
     * Text-only body with a RowScope receiver, so it fits a button's content slot.
     */
    val okTextButtonContent: @Composable() (RowScope.() -> Unit) = { Text(text = stringResource(id = R.string.action_ok)) }
    /**
     * Plain title and description texts read from warning_title and freeze_mode_warning_desc. They
     * take no receiver, so any no-argument slot accepts them.
     */
    val warningTitleText: @Composable() (() -> Unit) = { Text(text = stringResource(id = R.string.warning_title)) }
    val freezeWarningDescText: @Composable() (() -> Unit) = { Text(text = stringResource(id = R.string.freeze_mode_warning_desc)) }
}
