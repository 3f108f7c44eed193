/*
 * One app in the widget stack's picker: a row with the app's icon, name and widget count that
 * opens and closes the app's list of widgets, each shown with its preview and name. Tapping a
 * widget picks it: onPick gets the app with that one widget.
 */
package com.qualario.essentials.ui.features.widgets

import android.appwidget.AppWidgetProviderInfo
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

@Composable
internal fun WidgetAppGroup(
    app: WidgetApp,
    expanded: Boolean,
    onToggle: () -> Unit,
    onPick: (WidgetApp) -> Unit,
    isFirst: Boolean,
    isLast: Boolean,
) {
    val context = LocalContext.current
    // Outer corners of the whole list get 24 dp and the corners between neighbouring cards get 4
    // dp, so the middle card of three has 4 dp on all four corners, and a lone card (isFirst and
    // isLast both true) is fully rounded.
    val big = 24.dp
    val small = 4.dp
    Surface(
        shape = RoundedCornerShape(
            topStart = if (isFirst) big else small, topEnd = if (isFirst) big else small,
            bottomStart = if (isLast) big else small, bottomEnd = if (isLast) big else small
        ),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
    ) {
        Column {
            // The header never changes expanded itself; a tap only calls onToggle, and the arrow
            // turns 90 degrees from the expanded value the caller passes back.
            ListItem(
                headlineContent = { Text(app.label) },
                supportingContent = { Text(app.widgets.size.toString()) },
                leadingContent = {
                    app.icon?.let { Image(it, contentDescription = null, modifier = Modifier.size(40.dp)) }
                },
                trailingContent = {
                    Icon(
                        painterResource(R.drawable.rounded_keyboard_arrow_right_24), null,
                        modifier = Modifier.rotate(if (expanded) 90f else 0f)
                    )
                },
                modifier = Modifier.clickable(onClick = onToggle)
            )
            // Widget rows are composed only while the group is open, so a preview starts loading
            // only after the group is opened.
            if (expanded) {
                app.widgets.forEach { widget ->
                    WidgetRow(widget, label = widget.loadLabel(context.packageManager)) {
                        // A new WidgetApp holding only the tapped widget is passed on, so the
                        // receiver can take widgets.first() as the choice; the label and icon are
                        // passed through unchanged.
                        onPick(WidgetApp(app.label, app.icon, listOf(widget)))
                    }
                }
            }
        }
    }
}

/** One widget of the app: its preview (loaded in the background) and its name. */
@Composable
private fun WidgetRow(widget: AppWidgetProviderInfo, label: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // Remembered per widget, so a row that gets a different widget starts with no image instead of
    // the previous bitmap.
    var preview by remember(widget) { mutableStateOf<ImageBitmap?>(null) }
    // Until loadWidgetPreview returns, and also if it returns null, the row shows only the name;
    // the load restarts when widget changes.
    LaunchedEffect(widget) { preview = loadWidgetPreview(widget, context) }
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)) {
        preview?.let {
            // The preview is at most 120 dp tall and is clipped to 12 dp corners.
            Image(
                it, contentDescription = null,
                modifier = Modifier.heightIn(max = 120.dp).clip(RoundedCornerShape(12.dp))
            )
        }
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
    }
}
