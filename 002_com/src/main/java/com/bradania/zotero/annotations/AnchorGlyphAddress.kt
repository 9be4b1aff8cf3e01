/*
 * Builds, re-checks and resolves glyph-based addresses for text-markup annotations, getting all
 * page data through the Pages interface. decide maps an annotation's rectangles to glyph runs page
 * by page, spells those glyphs back into text and keeps the address only when that text matches
 * the annotation's words. holds re-checks a stored address against the current runs. plan uses
 * both to collect the subjects whose address changed, and toWireJson serializes them. land turns a
 * stored address back into character ranges on one page.
 */
package com.bradania.zotero.annotations

import com.bradania.zotero.core.CoreGlyphRuns
import com.bradania.zotero.pdf.PageGlyphCharacters
import java.text.Normalizer
import java.util.Arrays
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.annotations.AnnotationPosition

object AnchorGlyphAddress {
    /** Rectangles of the positions on the given zero-based page. */
    fun rects(positions: List<AnnotationPosition>, page: Int): List<DoubleArray> =
        positions
            .filter { it.page - 1 == page }
            .map { doubleArrayOf(it.topLeftX, it.topLeftY, it.bottomRightX, it.bottomRightY) }

    /** NFKC form without spaces, control characters, soft hyphens, hyphens and replacement characters. */
    fun comparable(text: CharSequence): String {
        val composed = Normalizer.normalize(text, Normalizer.Form.NFKC)
        val out = StringBuilder(composed.length)
        var i = 0
        while (i < composed.length) {
            val c = composed.codePointAt(i)
            i += Character.charCount(c)
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c)) continue
            when (c) {
                // Dropping these lets extracted text with soft hyphens or replacement characters
                // still compare equal to the annotation's words.
                0x02, 0xAD, 0xFFFD, 0xFFFE, 0xFFFF -> continue
                '-'.code, 0x2010, 0x2011 -> continue
            }
            out.appendCodePoint(c)
        }
        return out.toString()
    }

    /** Equal comparable forms, or the same characters in another order. */
    fun spellsTheSame(spelled: CharSequence, words: CharSequence): Boolean {
        val a = comparable(spelled)
        val b = comparable(words)
        // An empty form on either side is never a match, even when both sides are empty.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        // The sorted fallback accepts glyphs extracted in another order, so "ba" matches "ab",
        // while the length check rejects strings of different size early.
        return a.length == b.length &&
            Arrays.equals(a.codePoints().sorted().toArray(), b.codePoints().sorted().toArray())
    }

    fun words(subject: AnchorSubject): String? = subject.text

    suspend fun decide(positions: List<AnnotationPosition>, words: String?, pages: Pages): AnchorGlyphs? {
        // Null text, or text that reduces to nothing, gives no address.
        if (words == null || comparable(words).isEmpty()) return null
        val spelled = StringBuilder()
        val out = ArrayList<AnchorGlyphs.Page>()
        var version = -1
        // Pages are walked in ascending order, so the spelled text joins in page order before it
        // is compared with the words.
        for (page in positions.map { it.page - 1 }.distinct().sorted()) {
            // A position on page 0 or below becomes a negative index and aborts the whole address.
            if (page < 0) return null
            val runs = pages.runs(page, rects(positions, page)) ?: return null
            // Every page must have runs and share one glyph version.
            if (runs.runs.isEmpty() || (version >= 0 && runs.version != version)) return null
            version = runs.version
            val characters = pages.characters(page) ?: return null
            spelled.append(characters.spell(characters.characters(runs.glyphs)))
            out.add(AnchorGlyphs.Page.of(page, runs))
        }
        if (out.isEmpty() || !spellsTheSame(spelled, words)) return null
        return AnchorGlyphs(version, out)
    }

    suspend fun holds(address: AnchorGlyphs, positions: List<AnnotationPosition>, pages: Pages): Boolean {
        val wanted = positions.map { it.page - 1 }.distinct().sorted()
        // The address must cover exactly the pages the positions name, no more and no fewer.
        if (address.pages.map { it.page }.sorted() != wanted) return false
        for (page in address.pages) {
            val runs = pages.runs(page.page, rects(positions, page.page)) ?: return false
            // A page still holds only if the runs it yields now equal the stored page entry and
            // carry the stored version.
            if (runs.version != address.v || AnchorGlyphs.Page.of(page.page, runs) != page) return false
        }
        return true
    }

    suspend fun plan(
        subjects: List<AnchorSubject>,
        sha1: String,
        pages: Pages,
        settled: MutableSet<String>? = null,
    ): List<Entry> {
        val out = mutableListOf<Entry>()
        for (subject in subjects) {
            val key = key(subject, sha1) ?: continue
            // A shared settled set makes add return false for a key already seen, so each subject
            // state is planned once across calls.
            if (settled != null && !settled.add(key)) continue

            val stored = subject.glyphs
            if (stored != null && holds(stored, subject.positions, pages)) continue
            val decided = decide(subject.positions, words(subject), pages)
            // A null result that differs from a stored address is still emitted, which clears that
            // address on the receiving side.
            if (decided == stored) continue
            out.add(
                Entry(
                    localId = subject.id,
                    positions = subject.positions,
                    glyphs = decided,
                ),
            )
        }
        return out
    }

    data class Entry(
        val localId: String,
        val positions: List<AnnotationPosition>,
        val glyphs: AnchorGlyphs?,
    )

    /**
     * Either method may return null, and every caller treats that as failure and stops.
     */
    interface Pages {
        suspend fun runs(page: Int, rects: List<DoubleArray>): CoreGlyphRuns?

        suspend fun characters(page: Int): PageGlyphCharacters?
    }

    fun key(subject: AnchorSubject, sha1: String): String? {
        if (sha1.isEmpty() || !AnnotationKind.isTextMarkup(subject.kind) || subject.positions.isEmpty()) return null
        if (subject.anchor?.sourceContentSha1 != sha1) return null
        // The key contains the positions and the stored glyphs, so changing either one produces a
        // new key.
        return "${subject.id}|${subject.positions}|${subject.glyphs}"
    }

    fun toWireJson(sha1: String, entries: List<Entry>): JSONObject =
        JSONObject()
            .put("sourceContentSha1", sha1)
            .put(
                "glyphs",
                JSONArray(
                    entries.map { entry ->
                        JSONObject()
                            .put("localId", entry.localId)
                            .put("positions", JSONArray(entry.positions.map { it.toWireJson() }))
                            .put("glyphs", entry.glyphs?.toJson() ?: JSONObject.NULL)
                    },
                ),
            )

    suspend fun land(address: AnchorGlyphs, page: Int, pages: Pages): List<IntRange>? {
        val kept = address.page(page) ?: return null
        // Runs are requested with no rectangles here, and only their version, count and digest are
        // used.
        val numbers = pages.runs(page, emptyList()) ?: return null
        // The page's glyphs must still be the ones the address was made from.
        if (numbers.version != address.v || numbers.count != kept.count || numbers.digest != kept.digest) return null
        val characters = pages.characters(page)?.characters(kept.glyphs()) ?: return null
        // An empty list of ranges is returned as null, the same result as a page that no longer
        // matches.
        return PageGlyphCharacters.runs(characters).takeIf { it.isNotEmpty() }
    }
}
