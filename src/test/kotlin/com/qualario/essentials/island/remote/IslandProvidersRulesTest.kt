/*
 * The rules that island content from other apps rests on: the payload caps, the schema check on
 * both the wire codec and the binding handshake, the provider's check of the calling uid against
 * its host grants, the signing-identity digest, and the host's limits on peek and expand requests
 * (with the sticky flag). A provider stand-in here plays a provider app at the binder level.
 */
package com.qualario.essentials.island.remote

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.qualario.essentials.data.repository.SettingsRepository
import com.qualario.essentials.island.model.PluginRequest
import com.qualario.island.sample.SampleIslandProvider
import com.qualario.island.sdk.BriefCardPayload
import com.qualario.island.sdk.DecodedPayload
import com.qualario.island.sdk.HostGrantStore
import com.qualario.island.sdk.IIslandHost
import com.qualario.island.sdk.IIslandProvider
import com.qualario.island.sdk.ISurfaceCallback
import com.qualario.island.sdk.IslandCellPayload
import com.qualario.island.sdk.IslandCodec
import com.qualario.island.sdk.IslandExpandedPayload
import com.qualario.island.sdk.IslandIdentity
import com.qualario.island.sdk.IslandItemPayload
import com.qualario.island.sdk.IslandLinePayload
import com.qualario.island.sdk.IslandPayload
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class IslandProvidersRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pkg = app.packageName
    private val component = ComponentName(app, SampleIslandProvider::class.java)

    /**
     * Moves the main looper's clock forward by ms and runs what falls due; the host's limits on
     * peek and expand depend on elapsed time, so the tests advance time only through this.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun payloadValidatorCapsItemsTextsHeightsTonesAndAssets() {
        // Each field here is past its cap: an 80-character key, three cells with 40-character
        // texts and tone "Accent", a 200-character line start and a height of 1000 dp.
        val item = IslandItemPayload(
            key = "k".repeat(80),
            compact = List(3) { IslandCellPayload(key = "c$it", text = "t".repeat(40), tone = "Accent") },
            line = IslandLinePayload(start = "s".repeat(200)),
            expanded = IslandExpandedPayload(heightDp = 1000),
        )
        // One oversized item, seven plain ones and one with a blank key make nine items; the
        // sanitizer keeps six.
        val items = listOf(item) + List(7) { IslandItemPayload(key = "i$it", compact = listOf(IslandCellPayload("c"))) } +
            IslandItemPayload(key = " ")
        // The 300×10 asset is dropped and the 16×16 one is kept, as the last check shows.
        val assets = mapOf(
            "big" to Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888),
            "ok" to Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888),
        )
        val out = PayloadValidator.sanitize(
            DecodedPayload(IslandPayload(items = items, briefCards = List(6) { BriefCardPayload(key = "b$it") }), assets)
        )
        assertEquals(6, out.payload.items.size)
        val first = out.payload.items.first()
        // The caps traced: key 80 becomes 64, three cells become 2, text 40 becomes 32, the
        // unknown tone becomes "none", line start 200 becomes 120, height 1000 becomes 640, and
        // brief cards 6 become 4.
        assertEquals(64, first.key.length)
        assertEquals(2, first.compact.size)
        assertEquals(32, first.compact[0].text!!.length)
        assertEquals("none", first.compact[0].tone)
        assertEquals(120, first.line!!.start.length)
        assertEquals(640, first.expanded!!.heightDp)
        assertEquals(4, out.payload.briefCards.size)
        assertEquals(setOf("ok"), out.assets.keys)
    }

    /** A provider app at the binder level: answers the handshake and keeps the host it is handed. */
    private class ProviderStandIn(private val schema: Int) : IIslandProvider.Stub() {
        var host: IIslandHost? = null
        override fun getSchemaVersion() = schema
        override fun isHostAuthorized() = true
        override fun grantHost() = true
        override fun revokeHost() {}
        override fun attach(host: IIslandHost?, hostInfo: Bundle?) { this.host = host }
        override fun detach() {}
        override fun onHostInfoChanged(hostInfo: Bundle?) {}
        override fun onAction(itemKey: String?, actionId: String?) {}
        override fun requestSurface(itemKey: String?, request: Bundle?, callback: ISurfaceCallback?) {}
        override fun resizeSurface(itemKey: String?, widthPx: Int, heightPx: Int) {}
        override fun releaseSurface(itemKey: String?) {}
        override fun onSurfaceTouch(itemKey: String?, event: MotionEvent?) {}
    }

    private fun connect(schema: Int, requests: MutableList<PluginRequest> = ArrayList()): ProviderStandIn {
        val provider = ProviderStandIn(schema)
        shadowOf(app).setComponentNameAndServiceForBindService(component, provider)
        val info = ProviderInfo(pkg, component.className, "Stand-in", null, null, null)
        // Each PluginRequest the host passes on is added to requests; the other callbacks do
        // nothing.
        ProviderConnection(app, SettingsRepository(app), info, MainScope(), { requests += it }, {}, {}).connect()
        repeat(100) { if (provider.host == null) { idle(10); Thread.sleep(5) } }
        return provider
    }

    @Test
    fun aNewerSchemaIsRefusedByTheCodecAndTheHandshake() {
        // encode yields the schema number, the JSON and the assets; decoding them unchanged gives
        // back the item.
        val (schema, json, assets) = IslandCodec.encode(IslandPayload(items = listOf(IslandItemPayload(key = "a"))))
        assertEquals("a", IslandCodec.decode(schema, json, assets)!!.payload.items.single().key)
        // Schema 2 is refused, and so is malformed JSON under schema 1; both return null.
        assertNull(IslandCodec.decode(2, json, assets))
        assertNull(IslandCodec.decode(1, "{", null))

        // A provider reporting schema 2 is never attached, so its host stays null; schema 1
        // attaches.
        assertNull(connect(schema = 2).host)
        assertTrue(connect(schema = 1).host != null)
    }

    @Test
    fun peekAndExpandObeyTheHostsLimitsAndKeepTheStickyFlag() {
        val requests = ArrayList<PluginRequest>()
        val host = connect(1, requests).host!!
        fun ask(type: String, args: Bundle = Bundle()) {
            host.request("a", type, args)
            idle()
        }
        // A 20 s sticky peek is passed on clamped to 8,000 ms with sticky kept, under the key
        // prefixed by the provider's package.
        ask("peek", Bundle().apply { putLong("duration_ms", 20_000); putBoolean("sticky", true) })
        assertEquals(PluginRequest.Peek("$pkg:a", 8_000, true), requests.last())
        ask("peek")
        ask("expand")
        // The peek and expand that follow at once are dropped, so one request is recorded.
        assertEquals(1, requests.size)
        idle(10_000)
        // After 10 s of looper time a peek is accepted again, making two requests.
        ask("peek")
        assertEquals(2, requests.size)
        idle(30_000)
        // After a further 30 s an expand is accepted and keeps its sticky flag.
        ask("expand", Bundle().apply { putBoolean("sticky", true) })
        assertEquals(PluginRequest.Expand("$pkg:a", true), requests.last())
    }

    @Test
    fun theProviderServesOnlyAGrantedAllowListedHostByCallingUid() {
        IslandProvidersSettingsTest.sign(app, "0a0b0c")
        // The sample provider's real binder; it reads the calling uid, which
        // ShadowBinder.setCallingUid sets for these calls.
        val provider = IIslandProvider.Stub.asInterface(
            Robolectric.buildService(SampleIslandProvider::class.java).create().get().onBind(Intent())
        )
        val stranger = 10_999
        // uid 10999 maps to another package and the test's own uid to this package, so the
        // provider can tell the two callers apart.
        shadowOf(app.packageManager).setPackagesForUid(stranger, "com.example.other")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), pkg)
        try {
            ShadowBinder.setCallingUid(stranger)
            assertFalse(provider.grantHost())
            assertFalse(provider.isHostAuthorized)

            ShadowBinder.setCallingUid(Process.myUid())
            // Before a grant the own package is not authorized; grantHost from that uid succeeds
            // and then authorizes it.
            assertFalse(provider.isHostAuthorized)
            assertTrue(provider.grantHost())
            assertTrue(provider.isHostAuthorized)
            ShadowBinder.setCallingUid(stranger)
            // The grant belongs to the caller's package, so the stranger uid is still refused.
            assertFalse(provider.isHostAuthorized)

            // A host whose signature changed loses its grant.
            ShadowBinder.setCallingUid(Process.myUid())
            // After re-signing with other certificate bytes the stored grant no longer matches:
            // both the provider and HostGrantStore report no authorization.
            IslandProvidersSettingsTest.sign(app, "ffee")
            assertFalse(provider.isHostAuthorized)
            assertFalse(HostGrantStore(app).isAuthorized(pkg))
        } finally {
            // Clears the forged calling uid even when an assertion fails, so later tests see the
            // real one.
            ShadowBinder.reset()
        }
    }

    @Test
    fun theIdentityIsTheSha256OfEachSignerAndItsShortForm() {
        IslandProvidersSettingsTest.sign(app, "0a0b0c")
        // The expected fingerprint is the SHA-256 of the three certificate bytes that sign
        // installed, written as 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(0x0a, 0x0b, 0x0c))
            .joinToString("") { "%02x".format(it) }
        assertEquals(digest, IslandIdentity.fingerprint(app, pkg))
        // The short form uses only the first comma-separated signer: its first 16 hex characters
        // in pairs joined by colons and uppercased, so "0a1b…" becomes "0A:1B:…"; the ",ffff"
        // signer is ignored.
        assertEquals(digest.take(16).chunked(2).joinToString(":").uppercase(), IslandIdentity.shortFingerprint("$digest,ffff"))
        // A package the package manager does not know gives null.
        assertNull(IslandIdentity.fingerprint(app, "com.example.absent"))
    }
}
