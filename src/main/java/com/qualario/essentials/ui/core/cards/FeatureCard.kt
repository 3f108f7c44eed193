/*
 * Top-level composable lambdas supply slot content for a feature card. Because each is a val, one
 * lambda instance is shared rather than a new one being made per call site. The badge is a
 * RowScope extension. It loads a raw Lottie composition, loops it for Int.MAX_VALUE iterations and
 * recolours every layer through the "**" key path with a SRC_ATOP filter. The artwork keeps its
 * shape but takes the onError colour read at composition, and it fills its slot less 1dp on each
 * side.
 */
package com.qualario.essentials.ui.core.cards

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.painter.Painter
import com.qualario.essentials.ui.components.menus.SegmentedDropdownMenu
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty
import com.qualario.essentials.R

// Endlessly looping update badge animation, tinted with the theme's onError colour
internal val featureCardBadge: @Composable (RowScope.() -> Unit) = {
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.update_motion))
    val progress by animateLottieCompositionAsState(composition, iterations = Int.MAX_VALUE)
    
    val onErrorColor = MaterialTheme.colorScheme.onError
    val dynamicProperties = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(
            property = LottieProperty.COLOR_FILTER,
            value = PorterDuffColorFilter(onErrorColor.toArgb(), PorterDuff.Mode.SRC_ATOP),
            keyPath = arrayOf("**")
        )
    )
    
    LottieAnimation(
        composition = composition,
        progress = { progress },
        modifier = Modifier
            .fillMaxSize()
            .padding(1.dp),
        dynamicProperties = dynamicProperties
    )
}

/**
 * The label is resolved from string resources, so it follows the device locale.
 */
internal val featureCardWhatIsThisText: @Composable (() -> Unit) = {
    Text(stringResource(R.string.action_what_is_this))
}

/**
 * A null content description leaves the icon unannounced by screen readers, so any meaning must
 * come from nearby text.
 */
internal val featureCardHelpIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.rounded_help_24),
        contentDescription = null
    )
}

/**
 * One row of the feature list: icon, title and description, and at the end either
 * [actionContent] or, when [showToggle], a switch that calls [onToggle] and is disabled while
 * [enabled] is false (a permission the feature needs is missing). A tap runs [onClick]; a tap on
 * the icon runs [onIconClick] when given, and a long press runs [onLongClick], or opens
 * [menuContent] as a dropdown (its argument closes the menu). The icon is [iconPainter] when given
 * (an app's icon), else [iconRes]; it takes the primary colour when [iconTintGranted], or when
 * [iconTintEnabled] and the feature [isEnabled]. The switch shows [checked]; a card with
 * [hasMoreSettings] and no switch ends with a chevron.
 */
@Composable
fun FeatureCard(
    title: String,
    @DrawableRes iconRes: Int = 0,
    onClick: () -> Unit,
    isEnabled: Boolean = false,
    onToggle: (Boolean) -> Unit = {},
    description: String? = null,
    showToggle: Boolean = true,
    enabled: Boolean = true,
    iconTintGranted: Boolean = false,
    iconTintEnabled: Boolean = true,
    onIconClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actionContent: (@Composable () -> Unit)? = null,
    iconPainter: Painter? = null,
    hasMoreSettings: Boolean = false,
    checked: Boolean = isEnabled,
    menuContent: (@Composable (dismiss: () -> Unit) -> Unit)? = null
) {
    var menuOpen by remember { mutableStateOf(false) }
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick ?: menuContent?.let { { menuOpen = true } }
            )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.padding(16.dp)
        ) {
            val tinted = iconTintGranted || (iconTintEnabled && isEnabled)
            val iconModifier = Modifier
                .size(24.dp)
                .then(if (onIconClick != null) Modifier.clickable(onClick = onIconClick) else Modifier)
            if (iconPainter != null) {
                Image(painter = iconPainter, contentDescription = null, modifier = iconModifier)
            } else if (iconRes != 0) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    tint = if (tinted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = iconModifier
                )
            }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                if (description != null) {
                    Text(
                        description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            when {
                actionContent != null -> actionContent()
                showToggle -> Switch(checked = checked, onCheckedChange = onToggle, enabled = enabled)
                hasMoreSettings -> Icon(
                    painter = painterResource(R.drawable.rounded_keyboard_arrow_right_24),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        if (menuContent != null) {
            SegmentedDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                menuContent { menuOpen = false }
            }
        }
    }
}
