/*
 * Builds a bounded copy of a decoded island payload. Items and brief cards are filtered,
 * deduplicated and counted. Each nested cell, line, action and card has its strings truncated and
 * its tones normalized. Bitmap assets are limited by count, edge length and total bytes. sanitize
 * is the only entry point, and every helper returns a copy rather than changing its input.
 */
package com.qualario.essentials.island.remote

import android.graphics.Bitmap
import com.qualario.island.sdk.BriefCardPayload
import com.qualario.island.sdk.DecodedPayload
import com.qualario.island.sdk.IslandAction
import com.qualario.island.sdk.IslandCellPayload
import com.qualario.island.sdk.IslandExpandedPayload
import com.qualario.island.sdk.IslandInteractionsPayload
import com.qualario.island.sdk.IslandItemPayload
import com.qualario.island.sdk.IslandLinePayload
import com.qualario.island.sdk.IslandPayload

/**
 * Caps payload and asset complexity before it is rendered.
 */
object PayloadValidator {

	private const val MAX_ITEMS = 6
	private const val MAX_CELL_TEXT = 32
	private const val MAX_LINE_TEXT = 120
	private const val MAX_HEIGHT_DP = 640
	private const val MIN_HEIGHT_DP = 80
	private const val MAX_BRIEF_CARDS = 4
	private const val MAX_ASSETS = 48
	private const val MAX_ASSET_EDGE = 256
	private const val MAX_ASSET_BYTES = 4 * 1024 * 1024
	private const val MAX_KEY_LEN = 64
	private val ALLOWED_TONES = setOf("accent", "alert", "none")

	/**
	 * Blank keys are dropped first, and distinctBy then compares only the first 64 characters of
	 * each key, keeping the first occurrence. take runs before mapNotNull, so rejected items still
	 * use up slots: six items where one has an empty compact list yield five.
	 */
	fun sanitize(decoded: DecodedPayload): DecodedPayload =
		DecodedPayload(
			IslandPayload(
				schema = decoded.payload.schema,
				items = decoded.payload.items
					.filter { it.key.isNotBlank() }
					.distinctBy { it.key.take(MAX_KEY_LEN) }
					.take(MAX_ITEMS)
					.mapNotNull { item(it) },
				briefCards = decoded.payload.briefCards
					.filter { it.key.isNotBlank() }
					.distinctBy { it.key.take(MAX_KEY_LEN) }
					.take(MAX_BRIEF_CARDS)
					.map(::card),
			),
			assets(decoded.assets),
		)

	private fun assets(source: Map<String, Bitmap>): Map<String, Bitmap> {
		var bytes = 0
		val out = LinkedHashMap<String, Bitmap>()
		// Assets are visited in source map order. A 300x100 bitmap is skipped without counting its
		// bytes. However, the first bitmap that pushes the running total past 4 MiB ends the loop,
		// so any later small bitmaps are dropped as well.
		for ((id, bitmap) in source) {
			if (out.size >= MAX_ASSETS) break
			if (bitmap.width > MAX_ASSET_EDGE || bitmap.height > MAX_ASSET_EDGE) continue
			bytes += bitmap.byteCount
			if (bytes > MAX_ASSET_BYTES) break
			out[id.take(MAX_KEY_LEN)] = bitmap
		}
		return out
	}

	/**
	 * Items with no compact cells are rejected. The rest keep at most two cells, have their
	 * expanded height clamped into 80..640 dp (so 1000 becomes 640), and have every interaction
	 * action sanitized.
	 */
	private fun item(item: IslandItemPayload): IslandItemPayload? {
		if (item.compact.isEmpty()) return null
		return item.copy(
			key = item.key.take(MAX_KEY_LEN),
			compact = item.compact.take(2).map(::cell),
			line = item.line?.let(::line),
			expanded = item.expanded?.let {
				IslandExpandedPayload(
					heightDp = it.heightDp.coerceIn(MIN_HEIGHT_DP, MAX_HEIGHT_DP),
					scrollable = it.scrollable,
				)
			},
			interactions = item.interactions.run {
				IslandInteractionsPayload(
					onTap = onTap?.let(::action),
					onLongPress = onLongPress?.let(::action),
					onExpandedTap = onExpandedTap?.let(::action),
					onOpen = onOpen?.let(::action),
				)
			},
		)
	}

	private fun cell(cell: IslandCellPayload): IslandCellPayload =
		cell.copy(
			key = cell.key.take(MAX_KEY_LEN),
			iconId = cell.iconId?.take(MAX_KEY_LEN),
			text = cell.text?.take(MAX_CELL_TEXT),
			tone = tone(cell.tone),
		)

	private fun line(line: IslandLinePayload): IslandLinePayload =
		line.copy(
			start = line.start.take(MAX_LINE_TEXT),
			end = line.end.take(MAX_LINE_TEXT),
			iconId = line.iconId?.take(MAX_KEY_LEN),
			tone = tone(line.tone),
		)

	/**
	 * trailingText gets a tighter 16-character cap than the other card strings, and a null
	 * pageHeightDp stays null.
	 */
	private fun card(card: BriefCardPayload): BriefCardPayload =
		card.copy(
			key = card.key.take(MAX_KEY_LEN),
			title = card.title.take(MAX_CELL_TEXT),
			subtitle = card.subtitle?.take(MAX_LINE_TEXT),
			iconId = card.iconId?.take(MAX_KEY_LEN),
			tone = tone(card.tone),
			trailingIconId = card.trailingIconId?.take(MAX_KEY_LEN),
			trailingText = card.trailingText?.take(16),
			trailingTone = tone(card.trailingTone),
			pageHeightDp = card.pageHeightDp?.coerceIn(MIN_HEIGHT_DP, MAX_HEIGHT_DP),
		)

	private fun action(action: IslandAction): IslandAction =
		action.copy(target = action.target?.take(MAX_KEY_LEN))

	/**
	 * Any tone outside ALLOWED_TONES becomes "none", including a differently cased value such as
	 * "Accent".
	 */
	private fun tone(tone: String): String =
		tone.takeIf { it in ALLOWED_TONES } ?: "none"
}
