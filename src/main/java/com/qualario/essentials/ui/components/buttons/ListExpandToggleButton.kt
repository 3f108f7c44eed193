/*
 * The button under a list that shows or hides the rest of it: a label with a chevron that points
 * down while collapsed and up while expanded. Tapping it calls onClick; the caller owns the state
 * and passes it back as isExpanded. The label is expandedTextRes while expanded and
 * collapsedTextRes (or, without one, expandedTextRes) while collapsed. expandedText and
 * collapsedText, when given, replace the label for screen readers in that state.
 */
package com.qualario.essentials.ui.components.buttons

import androidx.annotation.StringRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.qualario.essentials.R

/**
 * @param expandedTextRes label while expanded, and while collapsed too when [collapsedTextRes] is
 *   null.
 * @param expandedText spoken instead of the label while expanded.
 * @param collapsedText spoken instead of the label while collapsed.
 */
@Composable
fun ListExpandToggleButton(
    isExpanded: Boolean,
    onClick: () -> Unit,
    @StringRes expandedTextRes: Int,
    modifier: Modifier = Modifier,
    @StringRes collapsedTextRes: Int? = null,
    expandedText: String? = null,
    collapsedText: String? = null
) {
    val label = stringResource(if (isExpanded) expandedTextRes else collapsedTextRes ?: expandedTextRes)
    val spoken = (if (isExpanded) expandedText else collapsedText) ?: label
    val state = stringResource(if (isExpanded) R.string.state_expanded else R.string.state_collapsed)
    // The chevron art points right: +90° turns it down (collapsed), -90° up (expanded).
    val chevronAngle by animateFloatAsState(if (isExpanded) -90f else 90f, label = "chevron")

    TextButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = spoken
                stateDescription = state
            }
    ) {
        Text(text = label)
        Icon(
            painter = painterResource(R.drawable.rounded_keyboard_arrow_right_24),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .rotate(chevronAngle)
        )
    }
}
