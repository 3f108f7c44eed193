/*
 * The island SDK's wire codec and the host's payload validator: what a provider sends is what the
 * host reads back, newer schemas and broken JSON are refused, and sanitize bounds what is shown.
 */
package com.qualario.island.sdk

import com.qualario.essentials.island.remote.PayloadValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IslandPayloadRulesTest {

    /**
     * Builds an item whose compact cells each use their text as their key.
     */
    private fun item(key: String, vararg texts: String) =
        IslandItemPayload(key = key, compact = texts.map { IslandCellPayload(key = it, text = it) })

    @Test
    fun codecRoundTripsAndRefusesNewerSchemasAndBrokenJson() {
        val payload = IslandPayload(items = listOf(item("timer", "03:00")))
        // Encoding gives three parts, the schema number, the JSON text and a bundle, and decode
        // takes all three back.
        val (schema, json, bundle) = IslandCodec.encode(payload)

        assertEquals(payload, IslandCodec.decode(schema, json, bundle)!!.payload)
        // A schema number of 2 is refused even with JSON that decodes.
        assertNull(IslandCodec.decode(2, json, bundle))
        // Malformed JSON gives null rather than an exception.
        assertNull(IslandCodec.decode(1, "{not json", null))
    }

    @Test
    fun sanitizeDropsEmptyAndDuplicateItemsAndBoundsTheRest() {
        val long = "x".repeat(100)
        // One item per rule: too many cells with an over-long text, a repeated key, a blank key,
        // no cells, and an unknown tone with an oversized height.
        val payload = IslandPayload(
            items = listOf(
                item("a", long, "b", "c"),
                item("a", "duplicate"),
                item(" "),
                IslandItemPayload(key = "empty"),
                item("toned").copy(
                    compact = listOf(IslandCellPayload(key = "k", tone = "Accent")),
                    expanded = IslandExpandedPayload(heightDp = 1000),
                ),
            )
        )

        val items = PayloadValidator.sanitize(DecodedPayload(payload, emptyMap())).payload.items

        // The repeated a is dropped and the first one kept; the blank-keyed item and the item with
        // no cells are dropped.
        assertEquals(listOf("a", "toned"), items.map { it.key })
        // Item a had three compact cells, and only two are kept.
        assertEquals(2, items[0].compact.size)
        // The 100-character text is cut to 32 characters.
        assertEquals(32, items[0].compact[0].text!!.length)
        // The unknown tone Accent becomes none.
        assertEquals("none", items[1].compact[0].tone)
        // A height of 1000 dp is clamped to 640.
        assertEquals(640, items[1].expanded!!.heightDp)
    }
}
