/*
 * Supplies ready-made composable slot contents for menus and badges: text labels and matching 18dp
 * leading icons for the freeze, unfreeze, freeze-all, unfreeze-all and settings actions, an empty
 * slot, a translation badge icon, and an update badge animation. Each value is a val of an object,
 * so it is created once and the same lambda instance is handed out on every access. Labels read
 * string resources when they compose, so they follow the current locale. The animation loops for
 * Int.MAX_VALUE iterations and tints every layer (the "**" key path) with onError through
 * SRC_ATOP.
 */
package com.qualario.essentials

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

// Shared composable lambdas used by MainActivity's menus and badges.
object `ComposableSingletons$MainActivityKt` {
    /**
     * Draws nothing, for a slot that must be filled but should stay visually empty.
     */
    internal val emptySlot: @Composable () -> Unit = {}

    /**
     * Pairs with the icon below it as one menu item's label and leading icon.
     */
    internal val freezeText: @Composable () -> Unit = {
        Text(stringResource(R.string.action_freeze))
    }

    /**
     * The icon is decorative (null description) because the label beside it already names the
     * action; the same rule holds for all the 18dp menu icons here.
     */
    internal val freezeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_mode_cool_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val unfreezeText: @Composable () -> Unit = {
        Text(stringResource(R.string.action_unfreeze))
    }

    internal val unfreezeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_mode_cool_off_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val freezeAllText: @Composable () -> Unit = {
        Text(stringResource(R.string.action_freeze_all))
    }

    /**
     * Uses the same drawable as the single freeze icon but is a separate value, so each action
     * keeps its own label and icon pair.
     */
    internal val freezeAllIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_mode_cool_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val unfreezeAllText: @Composable () -> Unit = {
        Text(stringResource(R.string.action_unfreeze_all))
    }

    /**
     * Shares its drawable with the single unfreeze icon.
     */
    internal val unfreezeAllIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_mode_cool_off_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val settingsText: @Composable () -> Unit = {
        Text(stringResource(R.string.label_settings))
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_settings_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Unlike the menu icons, this badge carries a content description because no text sits next to
     * it. It fills its parent and is then inset by 4dp per side, so a 24dp container leaves 16dp
     * for the glyph.
     */
    internal val translationModeBadge: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_translate_24),
            contentDescription = "Translation Mode Active",
            modifier = Modifier.fillMaxSize().padding(4.dp)
        )
    }

    // Looping update animation, tinted with the theme's onError color.
    internal val updateBadgeAnimation: @Composable RowScope.() -> Unit = {
        val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.update_motion))
        val progress by animateLottieCompositionAsState(composition, iterations = Int.MAX_VALUE)
        val onErrorColor = MaterialTheme.colorScheme.onError
        val dynamicProperties = rememberLottieDynamicProperties(
            rememberLottieDynamicProperty(
                LottieProperty.COLOR_FILTER,
                PorterDuffColorFilter(onErrorColor.toArgb(), PorterDuff.Mode.SRC_ATOP),
                "**"
            )
        )
        LottieAnimation(
            composition = composition,
            progress = { progress },
            modifier = Modifier.fillMaxSize().padding(2.dp),
            dynamicProperties = dynamicProperties
        )
    }
}
