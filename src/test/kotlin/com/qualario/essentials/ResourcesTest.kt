/*
 * The resource pipeline: aapt's R, the resources apk that Robolectric reads, and Compose reading
 * a string through it.
 */
package com.qualario.essentials

import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun pinnedIdsResolveAndComposeShowsTheString() {
        // ids that the app was built with stay as public.xml pins them
        assertEquals(0x7f100005, R.plurals.screenshot_days)
        compose.setContent { Text(stringResource(R.string.app_name)) }
        compose.onNodeWithText("Essentials").assertExists()
    }
}
