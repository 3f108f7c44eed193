/*
 * The top app bar of the app's secondary screens: the title on the screen's background colour, a
 * back arrow when showBackButton is true (tapping it calls onBackClick), and the caller's action
 * buttons at the end (none by default). With a scrollBehavior the bar reacts to the content's
 * scrolling as that behaviour says (e.g. hides on scroll down and returns on scroll up); the caller
 * must also attach the behaviour's nestedScrollConnection to the scrolling content.
 */
package com.qualario.essentials.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.qualario.essentials.R

@Composable
fun ReusableTopAppBar(
    title: String,
    showBackButton: Boolean,
    onBackClick: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior?,
    actions: @Composable RowScope.() -> Unit = `ComposableSingletons$ReusableTopAppBarKt`.emptyRowContent
) {
    // Read here so the icon lambda below captures it; a lambda capturing nothing would be hoisted
    // into a compiler-made ComposableSingletons class whose name the hand-written one already uses.
    val backDescription = stringResource(R.string.action_back)
    TopAppBar(
        title = { Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (showBackButton) {
                IconButton(onClick = onBackClick) {
                    Icon(painter = painterResource(R.drawable.rounded_arrow_back_24), contentDescription = backDescription)
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
            scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer
        ),
        scrollBehavior = scrollBehavior
    )
}
