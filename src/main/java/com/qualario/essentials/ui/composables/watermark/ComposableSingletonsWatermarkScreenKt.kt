/*
 * Holds the composable content lambdas that the watermark screen uses for its buttons: edit, pick
 * image, save and share, as icons, labels or an icon followed by a label. Each lambda is created
 * once in this object and kept in an internal var, so every caller gets the same instance. Callers
 * must call the RowScope variants from inside a Row-based slot such as a button body.
 */
package com.qualario.essentials.ui.composables.watermark

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.qualario.essentials.R

object `ComposableSingletons$WatermarkScreenKt` {

    // ktlint-disable standard:backing-property-naming
    internal var editIcon : @Composable () -> Unit = @Composable {
        // Shown at the icon's default size, unlike the others here, with the edit string as its
        // content description.
        Icon(painterResource(R.drawable.rounded_edit_24), stringResource(R.string.action_edit))
    }

    /**
     * The same string serves as both the content description and the visible label, and the 8dp
     * spacer separates the 18dp icon from the text.
     */
    internal var pickImageButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            painterResource(R.drawable.rounded_add_photo_alternate_24),
            stringResource(R.string.watermark_pick_image),
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(8.dp))
        Text(stringResource(R.string.watermark_pick_image))
    }

    /**
     * Icon-only variant of the pick-image content; the content description is kept because no text
     * label accompanies it.
     */
    internal var pickImageIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            painterResource(R.drawable.rounded_add_photo_alternate_24),
            stringResource(R.string.watermark_pick_image),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Uses the same icon, 8dp spacer and text layout as the pick-image content, so the two buttons
     * line up visually.
     */
    internal var saveButtonContent : @Composable RowScope.() -> Unit = @Composable {
        Icon(
            painterResource(R.drawable.rounded_save_24),
            stringResource(R.string.action_save),
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(8.dp))
        Text(stringResource(R.string.action_save))
    }

    internal var shareText : @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.action_share))
    }

    /**
     * A null content description makes accessibility services skip this icon, so its meaning must
     * come from a separate label.
     */
    internal var shareIcon : @Composable () -> Unit = @Composable {
        Icon(
            painterResource(R.drawable.rounded_share_24),
            null,
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Text-only save label; any matching icon is supplied by a separate lambda.
     */
    internal var saveText : @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.action_save))
    }

    /**
     * Decorative 20dp save icon with no content description, like the share icon.
     */
    internal var saveIcon : @Composable () -> Unit = @Composable {
        Icon(
            painterResource(R.drawable.rounded_save_24),
            null,
            modifier = Modifier.size(20.dp)
        )
    }
}
