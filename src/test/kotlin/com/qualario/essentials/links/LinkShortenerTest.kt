/*
 * The link shortener of the link actions sheet, as a shared link reaches it (LinkPickerAdapter,
 * ACTION_SEND): shortening under a custom alias returns the web stand-in's short link, which copy
 * puts on the clipboard, share sends through a chooser and QR shows as an image; a taken alias
 * shows the server's refusal.
 */
package com.qualario.essentials.links

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.R
import com.qualario.essentials.ui.components.linkActions.LinkPickerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.http.WebStandIn

@RunWith(RobolectricTestRunner::class)
class LinkShortenerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val web = WebStandIn().apply { shortener() }
    /**
     * A long link with a query string, embedded in the shared text by share().
     */
    private val link = "https://news.example/a/very/long/story?id=42"

    @After
    fun stop() = web.close()

    private fun share() = ActivityScenario.launch<LinkPickerAdapter>(
        Intent(app, LinkPickerAdapter::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read $link")
    )

    private fun shorten(alias: String) {
        // The alias field is found by its hint text, and the shorten button sends the request.
        compose.onNodeWithText(app.getString(R.string.shorten_custom_alias_hint)).performTextInput(alias)
        compose.onNodeWithText(app.getString(R.string.shorten_action)).performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aSharedLinkIsShortenedThenCopiedSharedAndShownAsQr() {
        share().use {
            shorten("story")
            val short = "https://shortener.example/story"
            waitForText(short)

            compose.onNodeWithContentDescription(app.getString(R.string.shorten_copy_link)).performClick()
            assertEquals(short, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

            compose.onNodeWithContentDescription(app.getString(R.string.shorten_share_link)).performClick()
            // Share wraps a plain-text SEND in a chooser, so the sent intent is read from the
            // chooser's EXTRA_INTENT.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals(short, sent.getStringExtra(Intent.EXTRA_TEXT))

            compose.onNodeWithContentDescription(app.getString(R.string.shorten_qr_link)).performClick()
            // The QR image is described by the short link it encodes.
            compose.onNodeWithContentDescription(short).assertExists()
        }
    }

    @Test
    fun anAliasTakenByAnotherLinkShowsTheServersRefusal() {
        share().use {
            shorten("story")
            waitForText("https://shortener.example/story")
        }
        // Registers a page for the second link so that its preview fetch gets an answer.
        web.page("https://other.example/", "<html></html>".toByteArray())
        // The second link arrives as an ACTION_VIEW with data instead of a shared text, and asks
        // for the same alias.
        ActivityScenario.launch<LinkPickerAdapter>(
            Intent(app, LinkPickerAdapter::class.java).setAction(Intent.ACTION_VIEW)
                .setData(android.net.Uri.parse("https://other.example/"))
        ).use {
            shorten("story")
            // The failure message is expected to carry the server's reason, "alias taken",
            // formatted into shorten_failed.
            waitForText(app.getString(R.string.shorten_failed, "alias taken"))
        }
    }
}
