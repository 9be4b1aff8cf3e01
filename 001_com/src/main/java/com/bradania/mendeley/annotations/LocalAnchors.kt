package com.bradania.mendeley.annotations

import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.text.CjkText
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Client-side author of anchors for annotations that arrived without one. */
object LocalAnchors {
    /** Normalizer version written into client-made anchors. */
    const val NO_BLOCK_NORMALIZER = 0

    /** The anchor that must ride a new markup write, or `null` for kinds
     *  that carry no text address. An existing anchor without a content sha
     *  gets this one stamped on a copy; a stamped one passes through. */
    fun forNew(
        kind: String,
        text: String?,
        anchor: JSONObject?,
        sha1: String,
    ): JSONObject? {
        // Without a content sha nothing can be stamped or authored, so the given anchor, possibly
        // null, passes straight through.
        if (sha1.isEmpty()) return anchor
        if (anchor != null) {
            // A stamped anchor is returned untouched; an unstamped one is stamped on a parsed copy
            // so the caller's object is never mutated.
            return if (anchor.optString("sourceContentSha1").isNotEmpty()) {
                anchor
            } else {
                JSONObject(anchor.toString()).put("sourceContentSha1", sha1)
            }
        }
        if (!AnchorGlyphAddress.isTextMarkup(kind)) return null
        return if (text.isNullOrBlank()) null else own(text, sha1)
    }

    /** True when the anchor carries a structural blockID. */
    fun isStructural(anchor: JSONObject?): Boolean =
        anchor?.optString("blockID")?.isNotEmpty() == true

    /** The record-our-own-writes anchor: no blockID, an exact quotation,
     *  the producing normalizer, and the bytes it was produced against. */
    fun own(
        words: String,
        sha1: String,
    ): JSONObject =
        JSONObject()
            .put("blockID", "")
            .put("sectionPath", JSONArray())
            .put(
                "quote",
                JSONObject().put("exact", words).put("prefix", "").put("suffix", ""),
            ).put("normalizerVersion", NO_BLOCK_NORMALIZER)
            .put("sourceContentSha1", sha1)

    /** Text markup with positions whose anchor lacks a sha stamp, or which
     *  has no anchor and is not an area carrier. */
    fun wants(subject: AnchorSubject): Boolean =
        AnchorGlyphAddress.isTextMarkup(subject.kind) &&
            subject.positions.isNotEmpty() &&
            (
                subject.anchor?.sourceContentSha1?.isEmpty() ?: !isArea(subject)
            )

    /** An area carrier is a textless single rect at least 15.5 units wide
     *  and tall. */
    private fun isArea(subject: AnchorSubject): Boolean {
        if (subject.text?.isNotBlank() == true) return false
        val box = subject.positions.singleOrNull() ?: return false
        // Both sides are compared by absolute difference, so the check holds whichever corner
        // order the rect uses; a 15.5 by 15.5 box qualifies.
        return abs(box.bottomRightX - box.topLeftX) >= 15.5 && abs(box.topLeftY - box.bottomRightY) >= 15.5
    }

    data class Entry(
        val localId: String,
        val positions: List<AnnotationPosition>,
        val exact: String?,
    )

    /** Selects who needs writing. `settled` records the (id|positions) keys
     *  already planned, so each such subject is planned at most once. */
    suspend fun plan(
        subjects: List<AnchorSubject>,
        sha1: String,
        settled: MutableSet<String>? = null,
        words: suspend (AnchorSubject) -> String?,
    ): List<Entry> {
        if (sha1.isEmpty()) return emptyList()
        val out = ArrayList<Entry>()
        subjects.forEach { subject ->
            if (!wants(subject)) return@forEach
            val anchored = subject.anchor
            if (anchored != null) {
                // Anchored but sha-unstamped: rewrite it without a quote.
                out.add(Entry(subject.id, subject.positions, null))
                return@forEach
            }
            // Only unanchored subjects are deduplicated; the key joins the id with the positions
            // list's string form, so the same id with other positions plans again.
            if (settled != null && !settled.add(subject.id + "|" + subject.positions)) return@forEach
            // Text already on the subject wins; the words callback is only consulted when that
            // text is null or blank.
            val known = subject.text.takeIf { !it.isNullOrBlank() } ?: words(subject)
            // No words found: write nothing for this subject.
            if (known.isNullOrBlank()) return@forEach
            out.add(Entry(subject.id, subject.positions, known))
        }
        return out
    }

    /** Textless subjects whose anchor has no blockID adopt the anchor's
     *  quote as their `text`. Subjects whose anchor is stamped with other
     *  bytes are dropped. */
    fun backfillSubjects(
        subjects: List<AnchorSubject>,
        sha1: String,
    ): List<AnchorSubject> =
        subjects.mapNotNull { subject ->
            val anchored = subject.anchor ?: return@mapNotNull subject
            // An anchor stamped against other bytes cannot address this content, so the subject is
            // dropped rather than kept with a stale anchor.
            if (anchored.sourceContentSha1.isNotEmpty() && anchored.sourceContentSha1 != sha1) {
                return@mapNotNull null
            }
            // A structural anchor (with a blockID) is left as it is.
            if (subject.text.isNullOrBlank() && anchored.blockID.isEmpty()) {
                val quotation = anchored.quote?.exact
                if (!quotation.isNullOrBlank()) return@mapNotNull subject.copy(text = quotation)
            }
            subject
        }

    fun toWireJson(
        sha1: String,
        entries: List<Entry>,
    ): JSONObject =
        JSONObject()
            .put("sourceContentSha1", sha1)
            .put(
                "anchors",
                JSONArray(
                    entries.map { entry ->
                        JSONObject()
                            .put("localId", entry.localId)
                            .put(
                                "positions",
                                JSONArray(entry.positions.map { it.toWireJson() }),
                            ).put("exact", entry.exact ?: JSONObject.NULL)
                    },
                ),
            )

    /** Text of the glyphs under the given positions, page by page, or
     *  `null` when there is none. */
    suspend fun wordsUnder(
        pdf: OpenPdfDocument,
        positions: List<AnnotationPosition>,
    ): String? {
        val parts = ArrayList<String>()
        // Positions are 1-based pages; each page is visited once in ascending order, so text joins
        // page by page, and page numbers below 1 are skipped.
        for (page in positions.map { it.page - 1 }.distinct().sorted()) {
            if (page < 0) continue
            val boxes = pdf.charBoxes(page)
            charactersUnder(boxes, positions, page).forEach { range ->
                val text = pdf.selectedText(page, range).trim()
                if (text.isNotEmpty()) parts.add(text)
            }
        }
        // Page fragments are joined with single spaces, and collapseSpaces is applied to that
        // joined text before the final trim.
        val sequence = CjkText.collapseSpaces(parts.joinToString(" ")).trim()
        // An all-whitespace result becomes null, so callers see no words rather than an empty
        // quote.
        return sequence.ifEmpty { null }
    }

    /** Runs of consecutive character indices whose box centres lie inside
     *  one of the page's rects; degenerate boxes are skipped. */
    fun charactersUnder(
        boxes: FloatArray,
        positions: List<AnnotationPosition>,
        page: Int,
    ): List<IntRange> {
        // Each rect is normalized to min/max corners so containment works whatever corner order
        // the position uses.
        val rects =
            positions.filter { it.page - 1 == page }.map { p ->
                doubleArrayOf(
                    min(p.topLeftX, p.bottomRightX),
                    min(p.topLeftY, p.bottomRightY),
                    max(p.topLeftX, p.bottomRightX),
                    max(p.topLeftY, p.bottomRightY),
                )
            }
        if (rects.isEmpty()) return emptyList()
        val runs = ArrayList<IntRange>()
        var run = -1
        var last = -1
        // Boxes come as four floats per character (left, bottom, right, top); any trailing partial
        // group is ignored.
        for (i in 0 until boxes.size / 4) {
            val left = boxes[i * 4]
            val bottom = boxes[i * 4 + 1]
            val right = boxes[i * 4 + 2]
            val top = boxes[i * 4 + 3]
            // A box that is not strictly wider than zero and taller than zero is skipped without
            // ending the current run, so a run can span such indices.
            if (!(right > left && top > bottom)) continue
            val cx = (left + right) / 2.0
            val cy = (bottom + top) / 2.0
            // A character counts when its centre lies inside any rect, edges included.
            val inside = rects.any { cx >= it[0] && cx <= it[2] && cy >= it[1] && cy <= it[3] }
            if (inside) {
                if (run < 0) run = i
                last = i
            } else if (run >= 0) {
                // A character outside every rect closes the open run; the next inside one starts a
                // new run.
                runs.add(run..last)
                run = -1
            }
        }
        // A run still open at the last character is closed here.
        if (run >= 0) runs.add(run..last)
        return runs
    }
}
