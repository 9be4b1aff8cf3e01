/*
 * Turns a paper's reading structure into the passages the similarity index stores. The structure
 * bytes come from a disk cache under reading-ast, or are rebuilt through ReadingAstCache. passages
 * runs the prepare step and collects the block ids the reader shows. fromPreparedAst then keeps
 * paragraph and caption blocks that are long enough, shown and not repeated, each with its section
 * path and zero-based page.
 */
package com.bradania.desktop.similar

import com.bradania.desktop.reader.CoreCompat
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure extraction of an indexable passage list from a paper's reading artifact.
 * The passage source is a `reading/prepare` call over the artifact bytes;
 * eligibility is what the reader marks.
 */
object PassageExtractor {
    /**
     * Counted after clean collapses whitespace, so a block that is 79 characters once trimmed is
     * dropped.
     */
    const val MIN_CHARS = 80
    private val KINDS = setOf("paragraph", "caption")
    private const val VERSION = 1

    /** Cache stamp for a PDF: its size, modification time and format tag. */
    fun stamp(pdf: File): String = "${pdf.length()}-${pdf.lastModified()}-e12-a7-p1"

    /** The document's structure artifact, cached-first. */
    suspend fun structure(doc: OpenPdfDocument, paper: OpenPaper, cacheDir: File?): ByteArray? {
        // A cache miss, an empty file or a read failure all fall through to ReadingAstCache; a
        // null cacheDir skips the disk lookup entirely.
        return cacheDir?.let { cachedStructure(it, paper) } ?: ReadingAstCache.astJson(doc, paper.fileId, paper.file, null)
    }

    /** The structure artifact from disk ONLY; null when missing, empty or unreadable. */
    internal fun cachedStructure(cacheDir: File, paper: OpenPaper): ByteArray? {
        // No cache key means no file can be located, so the result is null and the caller
        // rebuilds.
        val key = ReadingAstCache.key(paper.fileId, paper.file) ?: return null
        val file = File(File(cacheDir, AST_DIR), "$key.json")
        // runCatching turns any read failure into null, so a damaged cache file costs a rebuild
        // rather than an exception.
        return runCatching {
            file
                .takeIf { it.isFile }
                ?.readBytes()
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /** Pure seam: AST bytes → passages, keeping only the content blocks the
     *  reader renders (`shown` = each paragraph's `sourceBlockId` ∪ each
     *  caption's `captionBlockId`). */
    fun passages(ast: ByteArray): List<PassageStore.Passage> {
        // The prepare output is decoded as UTF-8 and parsed once into items and prepared JSON; the
        // items pick the shown ids, and the prepared JSON supplies the blocks.
        val (items, prepared) = ReadingEnvelope.parse(
            String(CoreCompat.readingPrepare(ast), Charsets.UTF_8))
        // A paragraph itemizes with its own block (its sourceBlockId); a
        // caption marker is parked on the caption block (captionBlockId).
        val shown = items.filter { it.type == "paragraph" }.map { it.sourceBlockId }.toSet() +
                items.mapNotNull { it.captionBlockId }
        return fromPreparedAst(prepared, shown)
    }

    /** The artifact's cache subdir (`reading-ast`). */
    const val AST_DIR = "reading-ast"

    /**
     * Pure seam: prepared-AST JSON → passages. Callers pass the prepare OUTPUT
     * (`readingPrepare`), not the raw artifact.
     */
    fun fromPreparedAst(
        json: String,
        /** Block ids the reader actually renders. When given, a passage is
         *  indexed ONLY if its block is in this set; null keeps every block. */
        shown: Set<String>? = null,
    ): List<PassageStore.Passage> {
        // A missing or non-array "blocks" field yields no passages rather than an error.
        val blocks = JSONObject(json).optJSONArray("blocks") ?: return emptyList()
        val out = ArrayList<PassageStore.Passage>()
        val seen = HashSet<String>()
        for (i in 0 until blocks.length()) {
            // Entries that are not objects, have no recognized kind, or have a kind other than
            // paragraph or caption are skipped without error.
            val b = blocks.optJSONObject(i) ?: continue
            val kind = kindOf(b.opt("kind")) ?: continue
            if (kind !in KINDS) continue
            val text = clean(b.optString("text"))
            if (text.length < MIN_CHARS) continue
            // A block with a missing or empty id cannot be keyed and is skipped.
            val id = b.optString("id").takeIf { it.isNotEmpty() } ?: continue
            // The shown filter runs after the length check, so a rendered block under MIN_CHARS is
            // still dropped.
            if (shown != null && id !in shown) continue
            // A block id that repeats keeps only its first occurrence, so the store never receives
            // two passages under one id.
            if (!seen.add(id)) continue
            // Blank section names are dropped, and a missing sectionPath gives an empty list.
            out += PassageStore.Passage(
                blockId = id,
                kind = kind,
                sectionPath = b.optJSONArray("sectionPath")?.let { arr ->
                    (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList(),
                page = firstPage(b.optJSONArray("quads")),
                text = text,
            )
        }
        // Passages keep the order of the blocks array.
        return out
    }

    /** Kinds serialize either as bare strings or objects carrying a `type`. */
    private fun kindOf(v: Any?): String? = when (v) {
        is String -> v
        is JSONObject -> v.optString("type").takeIf { it.isNotEmpty() }
        else -> null
    }

    /**
     * The first quad's page is shifted down by one, so page 3 becomes index 2; a missing quad or
     * page, or a page of 0, gives 0.
     */
    private fun firstPage(quads: JSONArray?): Int =
        (quads?.optJSONObject(0)?.optInt("page", 1) ?: 1).let { (it - 1).coerceAtLeast(0) }

    /**
     * Replaces two special characters with spaces, collapses each whitespace run to one space and
     * trims, so "a\n\n  b " becomes "a b".
     */
    internal fun clean(text: String): String =
        text.replace('\uFFFE', ' ')
            .replace('\u0002', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
}
