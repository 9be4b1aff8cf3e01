package com.bradania.zotero.reading

import com.bradania.zotero.observability.Analytics
import java.util.concurrent.CancellationException

/**
 * Why the reading surface has nothing to offer a paper, and whether the open
 * paper has a text layer at all.
 */
internal object ReadingRefusal {

    /** At least one probed page carries body text. */
    const val PRESENT = "present"

    /** Every probed page answered, and none carries body text. */
    const val NONE = "none"

    /** The paper has no pages, or a probe failed before an answer was found. */
    const val UNKNOWN = "unknown"

    /** How many pages the surface reads before concluding a paper is image-only. */
    const val TEXT_PROBE_PAGES = 10

    /** The least a page must carry to read as text rather than a mark on a scan. */
    private const val BODY_TEXT_CHARACTERS = 40

    /** What the ledger keeps of a reading failure. */
    data class Shape(
        /** On the open paper the surface was holding: whether it had a text layer. */
        val textLayer: String,
        val reason: Analytics.ReadingUnavailableReason,
    )

    /**
     * The blocks failure named as what it shows: a paper without a text layer
     * is reported as a scan.
     */
    fun blocks(textLayer: String): Shape = Shape(
        textLayer = textLayer,
        reason = if (textLayer == NONE) Analytics.ReadingUnavailableReason.SCANNED
        else Analytics.ReadingUnavailableReason.BLOCKS,
    )

    /**
     * The blocks tree failed. When the paper opened with pages, a
     * [AstExtractor.NoTextLayer] error means a scan; any other error is a
     * structure failure on a paper with text. Without pages nothing is known.
     */
    fun structure(error: Throwable, pageCount: Int?): Shape = when {
        /**
         * Pages are what make a scan verdict possible: with a zero or null count the error says
         * nothing about a text layer.
         */
        pageCount != null && pageCount > 0 -> {
            // Only this one error type counts as evidence of no text; any other failure implies
            // the text exists but its structure could not be built.
            if (error is AstExtractor.NoTextLayer) {
                Shape(NONE, Analytics.ReadingUnavailableReason.SCANNED)
            } else {
                Shape(PRESENT, Analytics.ReadingUnavailableReason.STRUCTURE)
            }
        }
        // The paper never reported pages, so nothing can be said about its text.
        else -> Shape(UNKNOWN, Analytics.ReadingUnavailableReason.UNREADABLE)
    }

    /**
     * Whether the open paper has a text layer, asked of the first
     * [TEXT_PROBE_PAGES] pages. One page with at least [BODY_TEXT_CHARACTERS]
     * visible characters answers [PRESENT]; a page whose count cannot be read
     * makes the answer [UNKNOWN] rather than [NONE].
     */
    suspend fun textLayer(
        pageCount: Int,
        visibleCharacters: suspend (destination: Int) -> Int,
    ): String {
        // A paper with no pages gives nothing to probe, so the answer stays unknown rather than
        // none.
        if (pageCount <= 0) return UNKNOWN
        var probed = false
        // At most ten pages are asked; a 300-page paper is judged by pages 0 to 9, while a 3-page
        // paper is judged by all three.
        for (page in 0 until minOf(pageCount, TEXT_PROBE_PAGES)) {
            val count = try {
                visibleCharacters(page)
            } catch (e: CancellationException) {
                // Structured cancellation must propagate.
                throw e
            } catch (e: Throwable) {
                // A failed probe leaves the answer unknown, never none.
                probed = true
                null
            }
            // A failed probe is recorded but the loop goes on, since a later page can still answer
            // present.
            if (count == null) probed = true
            else if (count >= BODY_TEXT_CHARACTERS) return PRESENT
        }
        // None is returned only when every probed page answered with a count below 40.
        return if (probed) UNKNOWN else NONE
    }
}
