package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkDocText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * View-owned placer for the reading page's bands. Caches the per-page highlight structure and the
 * reflow tables by their inputs, so:
 *  - [quick], when the band inputs are unchanged, patches just the pages whose band text actually
 *    changed, or (fully unchanged) reuses the last result with no work at all;
 *  - [place] rebuilds from the cached [Structure] and the cached reflow [Tables]. The reflow tables
 *    are re-read only when the content hash or stale folder changes, or when the highlight set
 *    changes.
 *
 * The placement core is injected as [core] so tests can run without the native library.
 */
class ReadingInkPlacer(
    private val core: (ByteArray) -> ByteArray? = { BradaniaCore.inkPlace(it) },
) {

    // Cached per-page highlight band structure, keyed by the identity of the inputs.
    private class Structure(
        val items: List<ReadingItem>,
        val sources: Map<String, SourceBlock>,
        val rows: ReadingInkPlacement.Rows,
    )

    // The reflow tables, re-derived only when the content hash or the stale folder changes.
    private class Tables(
        val content: String,
        val folder: File,
        val tables: List<Map<*, *>>,
    )

    // Diff base for quick: the structure, bucket texts and result of the last full place.
    private class Last(
        val structure: Structure,
        val contents: Map<Long, String>,
        val result: ReadingInkPlacement.Result,
        val native: Set<Long>,
    )

    // These caches are written on Dispatchers.Default and IO threads and read on the caller's
    // thread.
    @Volatile
    private var structure: Structure? = null
    @Volatile
    private var tables: Tables? = null
    @Volatile
    private var last: Last? = null

    class Quick(val result: ReadingInkPlacement.Result, val unchanged: Boolean)

    /**
     * The per-write band pass: same band inputs ⇒ patch only the pages whose band text changed (or
     * reuse the last result if none did). Returns null when there is no safe diff base, when
     * [evidence] is null, or when patching is not possible.
     */
    suspend fun quick(
        evidence: InkDocModel.ReadingEvidence?,
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
    ): Quick? {
        val base = last ?: return null
        if (evidence == null) return null
        // A different highlight set is a structure change; only the full place may rebuild it.
        if (base.structure.items !== items || base.structure.sources !== sources) return null
        return withContext(Dispatchers.Default) {
            val buckets = contents(evidence.doc) ?: return@withContext null
            // Keys from both maps, so a bucket that appears or disappears counts as changed: base
            // {1:"a", 2:"b"} and now {1:"a", 3:"c"} give {2, 3}.
            val changed = (buckets.keys + base.contents.keys).filterTo(HashSet()) {
                buckets[it] != base.contents[it]
            }
            // The previous result object itself is returned, so callers can skip the redraw.
            if (changed.isEmpty()) return@withContext Quick(base.result, unchanged = true)
            ReadingInkPlacement.patched(
                base.result, base.native, base.contents.keys, base.structure.rows, evidence.buckets,
                changed,
            )?.let { Quick(it, unchanged = false) }
        }
    }

    // Bucket id → bucket text of the doc, or null when the doc can't be read.
    private fun contents(doc: ByteArray): Map<Long, String>? =
        runCatching {
            // If a bucket id repeats, the later text wins.
            InkDocText.readingBuckets(doc).associate { it.bucket to it.text }
        }.getOrNull()

    /**
     * Place [items]'s source-annotated highlights into [evidence]'s band pages
     * ([ReadingInkPlacement.place]); EMPTY when there is no evidence, nothing to place, or the
     * placement fails. The placement gets a [ReadingInkPlacement.Evidence] carrying the doc record,
     * contentSha1 and the cached reflow tables.
     */
    suspend fun place(
        evidence: InkDocModel.ReadingEvidence?,
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
    ): ReadingInkPlacement.Result {
        if (evidence == null || items.isEmpty()) {
            // Clearing the diff base makes the next quick return null until a full place succeeds.
            last = null
            return ReadingInkPlacement.Result.EMPTY
        }
        // Identity, not equality: a new list with equal items still counts as a new highlight set.
        if (structure.let { it == null || it.items !== items || it.sources !== sources }) {
            // The highlight set changed (or first pass): the cached reflow tables are dropped.
            tables = null
        }
        // With no buckets the reflow tables are not read.
        val kept: List<Map<*, *>> =
            if (evidence.buckets.isEmpty()) emptyList() else tablesFor(evidence)
        return withContext(Dispatchers.Default) {
            val rows = rowsFor(items, sources)
            // A failing placement becomes EMPTY, and that EMPTY result still becomes the diff
            // base.
            val result = runCatching {
                ReadingInkPlacement.place(
                    rows, evidence.doc, evidence.buckets,
                    ReadingInkPlacement.Evidence(evidence.record, evidence.contentSha1, kept),
                    core,
                )
            }.getOrDefault(ReadingInkPlacement.Result.EMPTY)
            // Diff base for [quick], kept only when the rows came from the cached structure.
            val st = structure
            val contents = contents(evidence.doc)
            // Structure is read again here, after rowsFor; the diff base is stored only if it
            // still holds these exact rows, and a null contents read also leaves no base.
            last = if (st != null && contents != null && st.rows === rows) {
                Last(
                    st, contents, result, ReadingInkPlacement.nativeBuckets(result, rows, evidence.buckets),
                )
            } else {
                null
            }
            result
        }
    }

    private fun rowsFor(
        items: List<ReadingItem>, sources: Map<String, SourceBlock>,
    ): ReadingInkPlacement.Rows {
        structure?.let {
            if (it.items === items && it.sources === sources) return it.rows
        }
        return ReadingInkPlacement.rows(items, sources).also { structure = Structure(items, sources, it) }
    }

    private suspend fun tablesFor(evidence: InkDocModel.ReadingEvidence): List<Map<*, *>> {
        // Without a hash or folder there are no tables, and the cache is left as it was.
        val content = evidence.contentSha1 ?: return emptyList()
        val folder = evidence.staleFolder ?: return emptyList()
        tables?.let {
            if (it.content == content && it.folder == folder) {
                return it.tables
            }
        }
        val read = withContext(Dispatchers.IO) {
            // A read/parse failure yields no tables.
            runCatching { StaleStructureTables.tables(content, folder) }.getOrElse { emptyList() }
        }
        // A failed read is cached as an empty list too, so the same hash and folder are not
        // retried until the highlight set changes.
        tables = Tables(content, folder, read)
        return read
    }

    companion object {
        const val PROOF_DELAY_MS = 400L
    }
}
