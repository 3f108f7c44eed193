/*
 * Link actions as a shared link reaches them (LinkPickerAdapter, ACTION_SEND): the page's preview
 * from the web stand-in and the apps that open the link or take it, one of which gets it on a
 * tap; then the rules of reading a preview from a page's tags.
 */
package com.qualario.essentials.links

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.ui.components.linkActions.LinkPickerAdapter
import com.qualario.essentials.ui.components.linkActions.LinkPreviewData
import com.qualario.essentials.ui.components.linkActions.fetchLinkPreviewData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.http.WebStandIn

@RunWith(RobolectricTestRunner::class)
class LinkActionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val web = WebStandIn()

    @After
    fun stop() = web.close()

    private fun page(url: String, html: String) = web.page(url, html.toByteArray())

    /**
     * Registers an app labelled label for this exact intent, so package queries for an intent of
     * that shape list the app; the label is set on both the ResolveInfo and its activity.
     */
    private fun handler(intent: Intent, pkg: String, label: String) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = "$pkg.Main"
                nonLocalizedLabel = label
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg }
            }
            nonLocalizedLabel = label
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }

    @Test
    fun aSharedLinkShowsItsPreviewAndTheAppsThatTakeIt() {
        val link = "https://news.example/story"
        // The page has both a title and an og:title; the preview is expected to show the og:title,
        // and the description's &amp; is expected to be decoded to &.
        page(
            link,
            """<html><head><title>Plain</title><meta property="og:title" content="Big story">
            <meta name="description" content="What happened &amp; why"></head></html>"""
        )
        // The browser answers a browsable VIEW of the link and the chat app answers a plain-text
        // SEND of it, so each action finds one app.
        handler(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), "org.browser", "Browser")
        handler(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
            "org.chat", "Chat"
        )
        // The shared text has other words around the link, so the sheet has to pick the link out
        // of the text.
        val shared = Intent(app, LinkPickerAdapter::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this: $link")
        ActivityScenario.launch<LinkPickerAdapter>(shared).use {
            // The preview comes from a fetch, so the test waits for its title before checking the
            // rest.
            compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Big story")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("What happened & why").assertExists()
            compose.onNodeWithText("Chat").assertExists()
            // Tapping the browser starts a VIEW of the bare link in that app's package, without
            // the text shared with it.
            compose.onNodeWithText("Browser").performScrollTo().performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
            assertEquals("org.browser", started.component!!.packageName)
        }
    }

    @Test
    fun previewFallsBackToThePagesTitleAndMakesAddressesAbsolute() = runBlocking {
        // Trace: the title is trimmed and "&lt;post&gt;" becomes "A <post>"; "/i.png" is resolved
        // from the host root, and "img/cover.jpg" from the folder of /a/post; single-quoted
        // attributes are also read.
        page(
            "https://blog.example/a/post",
            """<head><title> A &lt;post&gt; </title><link rel="shortcut icon" href="/i.png">
            <meta property='og:image' content='img/cover.jpg'></head>"""
        )
        assertEquals(
            LinkPreviewData("https://blog.example/a/img/cover.jpg", "https://blog.example/i.png", "A <post>", null),
            fetchLinkPreviewData(Uri.parse("https://blog.example/a/post"))
        )
    }

    @Test
    fun aPageWithoutPreviewOrThatIsMissingGivesNone() = runBlocking {
        page("https://blog.example/bare", "<html><body>Hello</body></html>")
        assertNull(fetchLinkPreviewData(Uri.parse("https://blog.example/bare")))
        assertNull(fetchLinkPreviewData(Uri.parse("https://blog.example/missing")))
    }
}
