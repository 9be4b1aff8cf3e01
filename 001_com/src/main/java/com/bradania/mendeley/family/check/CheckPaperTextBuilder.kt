package com.bradania.mendeley.family.check

import com.bradania.family.CheckPaperText
import com.bradania.family.PaperRef
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns an extracted PDF's reading-order AST into a {@link CheckPaperText}.
 *
 * The block `kind` wire strings mirror the AST's; this pass only maps them.
 * AST parts this ignores never reach the payload.
 *
 * Pure (no file access): drive it with a parsed AST plus the paper's `contentSha1`
 * (see [CheckPdfDigest]).
 */
object CheckPaperTextBuilder {

    /** Minimum extracted letter count for a payload worth sending; below this it is treated as
     * unreadable. */
    const val MIN_LETTERS = 200

    /** AST block kinds that survive extraction. Unknown AST kinds drop. `unknown` is kept as a
     * wire kind because it can carry genuine prose. */
    fun kind(wire: String): String? = when (wire) {
        "heading", "paragraph", "reference", "table", "caption", "unknown" -> wire
        else -> null
    }

    fun blocks(ast: JSONObject): List<CheckPaperText.Block> {
        val array = ast.optJSONArray("blocks") ?: return emptyList()
        // The original array index is kept with each object so sorting can fall back to it;
        // entries that are not objects are skipped.
        val raw = (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { i to it } }
        // Reading order is the ground truth for sequence, not page or array order. The
        // array index is the tiebreak so blocks without readingOrder keep their relative
        // order.
        return raw.sortedWith(compareBy({ it.second.optInt("readingOrder", it.first) }, { it.first }))
            .mapNotNull { (_, b) ->
                val kindRaw = kindOf(b.opt("kind")) ?: return@mapNotNull null
                // Order matters: kindOf rejects malformed kinds first, then kind() drops wire
                // kinds outside the kept set.
                val kept = kind(kindRaw) ?: return@mapNotNull null
                if (b.optBoolean("marginNote", false)) return@mapNotNull null // margin notes are skipped
                val text = clean(b.optString("text"))
                if (text.isBlank()) return@mapNotNull null
                // A block without anchor quads cannot be placed on the paper, so it is dropped.
                val pages = distinctPages(b.optJSONArray("quads")).ifEmpty { return@mapNotNull null }
                // readingOrder defaults to 0 here, even though sorting used the array index as the
                // fallback.
                CheckPaperText.Block(
                    id = b.optString("id").ifEmpty { null },
                    kind = kept,
                    text = text,
                    pages = pages,
                    readingOrder = b.optInt("readingOrder", 0),
                    sectionPath = b.optJSONArray("sectionPath")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it) }
                    } ?: emptyList(),
                    headingLevel = if (kept == "heading" && b.has("headingLevel")) b.optInt("headingLevel") else null,
                    verbatim = if (b.optBoolean("verbatim", false)) true else null,
                )
            }
    }

    sealed interface Outcome {
        /** [bytes] is the UTF-8 encoding of [text], returned so the caller never
         * re-serializes the payload to size-check it. */
        data class Text(val text: CheckPaperText, val bytes: ByteArray) : Outcome
        /** Cannot build a valid payload (malformed AST, too few letters, or encoding failure). */
        data object Unreadable : Outcome
        /** A valid payload that exceeds the byte ceiling. */
        data object TooLarge : Outcome
    }

    /** `kind` arrives as a bare string or an object with a `type`; anything else is malformed. */
    private fun kindOf(value: Any?): String? = when (value) {
        is String -> value
        is JSONObject -> value.optString("type").ifEmpty { null }
        else -> null
    }

    /**
     * Builds and size-gates the payload in one pass, encoding exactly once.
     */
    fun make(
        ast: String,
        ref: PaperRef,
        contentSha1: String,
        doi: String?,
        title: String?,
        link: String?,
        now: Instant = Instant.now(),
        maxBytes: Int = 8_388_608,
    ): Outcome {
        // Malformed JSON is not an error to the caller; it folds into Unreadable like a payload
        // with too few letters.
        val root = runCatching { JSONObject(ast) }.getOrNull() ?: return Outcome.Unreadable
        val blocks = blocks(root)
        // Gate on extractable letters, not byte length: punctuation/page-number debris
        // passes raw length yet has no letters at all.
        if (blocks.sumOf { block -> block.text.count(Char::isLetter) } < MIN_LETTERS) return Outcome.Unreadable
        val text = CheckPaperText(
            ref = ref,
            doi = doi.takeUnless { it.isNullOrEmpty() },
            title = title.takeUnless { it.isNullOrEmpty() },
            contentSha1 = contentSha1,
            pageCount = pageCount(blocks),
            extractedAt = now,
            link = link,
            blocks = blocks,
        )
        // Encoding happens once here, and the same bytes are returned, so the size check and the
        // sent payload always agree. An encode failure is treated as Unreadable, not thrown.
        val bytes = runCatching { text.encode().toByteArray(Charsets.UTF_8) }.getOrNull() ?: return Outcome.Unreadable
        // The limit is exclusive: a payload of exactly maxBytes (8 MiB by default) still passes.
        if (bytes.size > maxBytes) return Outcome.TooLarge
        return Outcome.Text(text, bytes)
    }

    /** Distinct pages (first-appearance order) the block's layout quads are anchored to.
     * Pages below 1 are ignored. */
    fun distinctPages(quads: org.json.JSONArray?): List<Int> {
        if (quads == null) return emptyList()
        val seen = linkedSetOf<Int>()
        for (i in 0 until quads.length()) {
            // A missing quad object or page field becomes 0, which the page >= 1 check below
            // rejects.
            val page = quads.optJSONObject(i)?.optInt("page", 0) ?: 0
            if (page >= 1) seen.add(page)
        }
        return seen.toList()
    }

    /** Replaces U+FFFE and U+0002 with spaces, then trims. */
    internal fun clean(text: String): String =
        text.replace('\uFFFE', ' ').replace('\u0002', ' ').trim()

    /**
     * This is the highest anchored page, not a count of distinct pages: blocks on pages 2 and 7
     * give 7. With no pages it returns null.
     */
    fun pageCount(blocks: List<CheckPaperText.Block>): Int? =
        blocks.flatMap { it.pages }.maxOrNull()?.takeIf { it > 0 }
}
