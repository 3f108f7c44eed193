/*
 * Holds fixed icon and text slots for the floating link shortener UI. None of them reads state or
 * takes parameters, so each lambda is built once and can be passed again on every recomposition.
 * Each slot reads its drawable and string resources when it is composed, so labels follow the
 * current locale and colours follow the active theme. The same copy, share, QR and inspect icons
 * appear in two size sets, 18dp and 16dp, and the QR image actions use 20dp. Changing a shared
 * string resource therefore changes every set that uses it.
 */
package com.qualario.essentials.ui.components.linkActions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

/**
 * Shared, stateless composable content used by the floating link shortener UI.
 */
internal object `ComposableSingletons$FloatingWithFragmentKt` {

    /**
     * The settings icon is drawn at 22dp. This is larger than any action icon here. Its
     * contentDescription comes from a string resource, so screen readers announce the localized
     * settings title.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_settings_24),
            contentDescription = stringResource(R.string.shorten_settings_title),
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * This text is a literal, not a resource, so it shows the same sample URL in every locale.
     */
    internal val urlPlaceholder: @Composable () -> Unit = {
        Text("https://example.com/long-url...")
    }

    /**
     * The alias hint is loaded from resources at composition, so it changes with the device
     * language.
     */
    internal val aliasPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.shorten_custom_alias_hint))
    }

    internal val passcodePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.shorten_passcode_hint))
    }

    /**
     * This starts the 18dp action set: copy, share, QR and inspect. The 16dp set further down uses
     * the same drawables and description resources, so editing one resource affects both sets.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_content_copy_24),
            contentDescription = stringResource(R.string.shorten_copy_link),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_share_24),
            contentDescription = stringResource(R.string.shorten_share_link),
            modifier = Modifier.size(18.dp)
        )
    }

    internal val qrIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_qr_code_24),
            contentDescription = stringResource(R.string.shorten_qr_link),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The inspect action uses the visibility drawable; its meaning comes only from the
     * shorten_inspect_link description.
     */
    internal val inspectIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_visibility_24),
            contentDescription = stringResource(R.string.shorten_inspect_link),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The RowScope receiver means this lambda only fits slots that provide a row, so its children
     * are laid out side by side. The icon has a null description because the text next to it
     * already carries the label, which stops screen readers from reading it twice. The 4dp Spacer
     * separates the icon from the text.
     */
    internal val clearHistoryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_delete_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.shorten_clear_history),
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The colour onSecondaryContainer gives the intended contrast only when the surrounding
     * surface uses the secondaryContainer colour. The padding of 6dp by 2dp gives the label a
     * compact chip shape.
     */
    internal val pinBadge: @Composable () -> Unit = {
        Text(
            "PIN",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * At 14dp this is the smallest icon here. Its description is a fixed English literal, unlike
     * the resource-based descriptions around it.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_delete_24),
            contentDescription = "Delete",
            modifier = Modifier.size(14.dp)
        )
    }

    /**
     * This starts the 16dp action set, which mirrors the 18dp set above.
     */
    internal val copyIconSmall: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_content_copy_24),
            contentDescription = stringResource(R.string.shorten_copy_link),
            modifier = Modifier.size(16.dp)
        )
    }

    internal val shareIconSmall: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_share_24),
            contentDescription = stringResource(R.string.shorten_share_link),
            modifier = Modifier.size(16.dp)
        )
    }

    internal val qrIconSmall: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_qr_code_24),
            contentDescription = stringResource(R.string.shorten_qr_link),
            modifier = Modifier.size(16.dp)
        )
    }

    internal val inspectIconSmall: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_visibility_24),
            contentDescription = stringResource(R.string.shorten_inspect_link),
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * This is fixed literal text, so it is not localized.
     */
    internal val serverPlaceholder: @Composable () -> Unit = {
        Text("https://shortener.example")
    }

    /**
     * This share icon uses the same drawable as the link share actions but a different description
     * resource, qr_share_image. Screen readers can therefore tell sharing the image apart from
     * sharing the link.
     */
    internal val shareImageIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_share_24),
            contentDescription = stringResource(R.string.qr_share_image),
            modifier = Modifier.size(20.dp)
        )
    }

    internal val copyImageIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_content_copy_24),
            contentDescription = stringResource(R.string.qr_copy_image),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The download icon completes the 20dp set of QR image actions: share, copy and save.
     */
    internal val saveImageIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.rounded_download_24),
            contentDescription = stringResource(R.string.qr_save_image),
            modifier = Modifier.size(20.dp)
        )
    }
}
