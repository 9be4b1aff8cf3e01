/*
 * Keeps the stored annotation anchors of one PDF in step with a parsed structure of the paper.
 * `adopt` turns an envelope into a `Structure`. `settle` then runs under its own lock on the
 * default dispatcher. It binds glyph addressing to the open document and re-anchors when stored
 * anchors record a different content SHA-1. It then backfills missing anchors, writes glyph
 * addresses and reports resolution once. Every change goes through a caller-supplied `write`
 * function that hands an `AnnotationDocModel` to a block, and `land` and `settleGlyphs` use the
 * binding made in `settle`.
 */
package com.bradania.desktop.reader

import android.util.Log
import com.bradania.mendeley.annotations.AnchorConfidence
import com.bradania.mendeley.annotations.AnchorDocument
import com.bradania.zotero.annotations.AnchorSubject
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.GlyphAddressing
import com.bradania.mendeley.annotations.ReanchorPlan
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.mendeley.annotations.StructuralAnchorResolver
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfContentHash
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Parses a paper's structure and keeps its stored annotation anchors
 * resolved against it: re-anchoring, backfill and glyph addresses.
 */
class PaperAnchoring(
    private val pdfFile: File,
    private val annotations: AnnotationDocModel,
    ) {
    /** The structure parsed from the last adopted envelope, or null when
     *  none was adopted or parsing failed. */
    @Volatile
    var structure: Structure? = null
        private set
    /**
     * The envelope last given to `adopt`, recorded even when parsing it failed.
     */
    private var parsedEnvelope: String? = null
    /**
     * `parseLock` serializes `adopt` calls, and `settleLock` keeps `settle` runs from overlapping.
     */
    private val parseLock = Mutex()
    private val settleLock = Mutex()
    /**
     * SHA-1 of the content that re-anchoring last ran for; a later `settle` with the same hash
     * skips re-anchoring unless forced.
     */
    private var reanchoredFor: String? = null
    /**
     * Makes resolution analytics go out at most once per instance, on the first `settle` that
     * passes its early returns.
     */
    private var reported = false
    // Glyph addressing bound to the open document, guarded by glyphLock.
    private val glyphLock = Mutex()
    private var addressing: GlyphAddressing? = null
    /**
     * The `isOpen` check captured at bind time; the binding counts as stale once it returns false.
     */
    private var addressingOpen: (() -> Boolean)? = null
    /** Set by `close`; afterwards no glyph addressing is bound again. */
    private var disposed = false

    data class Summary(val moved: Int, val unresolved: Int)

    /**
     * Hash of the file's content, compared against each anchor's `sourceContentSha1` to detect
     * changed content.
     */
    suspend fun contentSha1(): String =
        PdfContentHash.sha1(pdfFile)

    /** Parses the envelope, once per distinct envelope. */
    suspend fun adopt(envelope: String): Structure? = parseLock.withLock {
        /**
         * A repeated envelope returns the cached result, including null from a failed parse, so a
         * failing envelope is not parsed again.
         */
        if (parsedEnvelope == envelope) return@withLock structure
        val parsed = runCatching {
            Structure(AnchorDocument.fromEnvelope(envelope))
        }.getOrElse {
            Log.w(TAG, "structure parse failed: ${it::class.simpleName}")
            null
        }
        parsedEnvelope = envelope
        structure = parsed
        parsed
    }

    /**
     * Parses anchor subjects from document bytes, or null when they cannot be read; cancellation
     * is rethrown so the coroutine still stops.
     */
    private fun subjects(bytes: ByteArray): List<AnchorSubject>? =
        runCatching {
            AnchorSubject.parseAll(BradaniaCore.annotationsAnchors(bytes))
        }.onFailure {
            if (it is CancellationException) throw it
            Log.w(TAG, "anchors unavailable: ${it::class.simpleName}")
        }.getOrNull()

    /** Re-anchors stored anchors when the paper's content changed, then
     *  backfills missing anchors and settles glyph addresses. */
    suspend fun settle(
        pdf: OpenPdfDocument,
        isOpen: () -> Boolean,
        write: suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean,
        force: Boolean = false,
    ): Summary? = withContext(Dispatchers.Default) {
        settleOnce(pdf, isOpen, write, force)
    }

    private suspend fun settleOnce(
        pdf: OpenPdfDocument,
        isOpen: () -> Boolean,
        write: suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean,
        force: Boolean,
    ): Summary? = settleLock.withLock {
        // For a non-persistent model nothing is bound, written or reported.
        if (!annotations.persistent) return@withLock null
        // Binding comes before the structure check, so `land` can work even when no structure was
        // adopted.
        bindGlyphs(pdf, isOpen)
        // Missing structure, bytes or anchors, or an empty list, return null and skip backfill,
        // glyphs and reporting.
        val current = structure ?: return@withLock null
        val doc = annotations.doc ?: return@withLock null
        val list = subjects(doc) ?: return@withLock null
        if (list.isEmpty()) return@withLock null
        val sha1 = contentSha1()
        // Example: an anchor recorded "a", the file now hashes to "b" and `reanchoredFor` is null,
        // so re-anchoring runs; the next `settle` on "b" skips it unless `force` is set.
        val summary = if (
            sha1.isNotEmpty() &&
            list.any { val s = it.anchor?.sourceContentSha1; !s.isNullOrEmpty() && s != sha1 } &&
            (force || reanchoredFor != sha1)
        ) {
            val plan = withContext(BackgroundWork.context) {
                planReanchor(list, current, sha1, pdf)
            }
            // If the document closed during planning, nothing is written and `reanchoredFor` stays
            // unchanged, so a later `settle` tries again.
            if (!isOpen()) return@withLock null
            // Set even for an empty plan, so the same content is not planned again.
            reanchoredFor = sha1
            // A plan holding only unresolved anchors writes nothing but is still logged and
            // reported.
            if (!plan.isEmpty) {
                if (plan.moves.isNotEmpty()) apply(plan, write)
                Log.i(
                    TAG,
                    "reanchored moved=${plan.moves.size} unresolved=${plan.unresolved.size} " +
                        "confidence=${plan.moves.groupingBy { it.confidence }.eachCount()}",
                )
                reportReanchored(plan)
                Summary(plan.moves.size, plan.unresolved.size)
            } else {
                null
            }
        } else {
            null
        }
        // Backfill runs on every `settle` that passed the early returns, and the write's Boolean
        // result is ignored.
        write { backfillIn(it) }
        // Glyph addresses are settled whether or not anything was re-anchored.
        settleGlyphs(write)
        if (!reported) {
            reported = true
            // Re-read: the reanchor write lands before this runs.
            annotations.doc?.let(::subjects)?.let { reportResolution(it, current.document) }
        }
        summary
    }

    /** Binds glyph addressing to `pdf`, unless a binding whose document is
     *  still open already exists. */
    private suspend fun bindGlyphs(
        pdf: OpenPdfDocument,
        isOpen: () -> Boolean,
    ) {
        glyphLock.withLock {
            if (disposed) return@withLock
            // An existing binding is kept while its document is open; otherwise it is replaced by
            // one for `pdf`.
            if (addressing != null) {
                if (addressingOpen?.invoke() == true) return@withLock
            }
            // A closed document is never bound.
            if (!isOpen()) return@withLock
            addressing = GlyphAddressing.of(pdf)
            addressingOpen = isOpen
        }
    }

    /**
     * Returns the binding only while its document is open, and clears a stale one so `bindGlyphs`
     * can bind again.
     */
    private suspend fun boundAddressing(): GlyphAddressing? = glyphLock.withLock {
        val current = addressing ?: return@withLock null
        if (addressingOpen?.invoke() == true) current else {
            addressing = null
            addressingOpen = null
            null
        }
    }

    /** Writes glyph addresses for the anchored subjects; failures other
     *  than cancellation are logged, not thrown. */
    suspend fun settleGlyphs(
        write: suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean,
    ) {
        if (!annotations.persistent) return
        runCatching {
            // These returns leave `settleGlyphs` quietly, with nothing logged.
            val addressing = boundAddressing() ?: return
            val doc = annotations.doc ?: return
            val list = subjects(doc) ?: return
            val sha1 = contentSha1()
            val entries = withContext(BackgroundWork.context) {
                    addressing.planGlyphEntries(list, sha1)
            }
            if (entries.isEmpty()) return
            // Entries whose glyphs are null are logged as removed, the rest as written.
            write { it.setGlyphs(sha1, entries) }
            Log.i(
                TAG,
                "glyph addresses written=${entries.count { it.glyphs != null }} " +
                    "removed=${entries.count { it.glyphs == null }}",
            )
        }.onFailure {
            if (it is CancellationException) throw it
            Log.w(TAG, "glyph addresses failed: ${it::class.simpleName}")
        }
    }

    /** Resolves the rows' glyph addresses with the bound addressing; returns
     *  the rows unchanged when nothing can be resolved. */
    suspend fun land(rows: List<StoredHighlight>): List<StoredHighlight> {
        // Rows with no address need no addressing, so they come back as given.
        if (rows.none { it.address != null }) return rows
        return runCatching {
            val addressing = boundAddressing() ?: return rows
            withContext(BackgroundWork.context) {
                addressing.landHighlights(rows)
            }
        }.getOrElse {
            if (it is CancellationException) throw it
            Log.w(TAG, "landing failed: ${it::class.simpleName}")
            rows
        }
    }

    /**
     * After this, `bindGlyphs` returns at once and `boundAddressing` yields null, so `land`
     * returns rows unchanged.
     */
    fun close() {
        disposed = true
        addressing = null
        addressingOpen = null
    }

    private suspend fun apply(
        plan: ReanchorPlan,
        write: suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean,
    ) {
        write { it.reanchor(plan) }
    }

    /**
     * Meant to run inside `write`; returns true only when `setAnchors` replaced the model's bytes,
     * and false when there is no structure, nothing to plan or a failure.
     */
    suspend fun backfillIn(model: AnnotationDocModel): Boolean {
        val structure = structure ?: return false
        val bytes = model.doc ?: return false
        return runCatching {
            val list = subjects(bytes) ?: return false
            // A null anchor counts as not current, so subjects without anchors lead to backfill
            // planning.
            if (list.all { it.anchor?.current == true }) return false
            val sha1 = contentSha1()
            // Planning runs on the default dispatcher, not `BackgroundWork.context` as in
            // `settle`.
            val planned = withContext(Dispatchers.Default) {
                planBackfill(list, structure, sha1)
            }
            if (planned.isEmpty()) return false
            model.setAnchors(planned)
            // True only if the write replaced the document bytes.
            model.doc !== bytes
        }.getOrElse {
            if (it is CancellationException) throw it
            Log.w(TAG, "backfill failed: ${it::class.simpleName}")
            false
        }
    }

    /** The re-anchored selectors' resolution confidence, by count. */
    private fun reportReanchored(plan: ReanchorPlan) {
        // Counts are bucketed by `UsageMeter.Band.count`, and both quote confidences are reported
        // together as "quote".
        val outcome = plan.moves.map { it.confidence }
        Analytics.signal(
            "Anchor.reanchored",
            mapOf(
                "moved" to UsageMeter.Band.count(plan.moves.size),
                "unresolved" to UsageMeter.Band.count(plan.unresolved.size),
                "exact" to UsageMeter.Band.count(
                    outcome.count { it == AnchorConfidence.EXACT_BLOCK },
                ),
                "fingerprint" to UsageMeter.Band.count(
                    outcome.count { it == AnchorConfidence.FINGERPRINT },
                ),
                "quote" to UsageMeter.Band.count(
                    outcome.count {
                        it == AnchorConfidence.QUOTE_IN_SECTION ||
                            it == AnchorConfidence.QUOTE_IN_DOCUMENT
                    },
                ),
            ),
        )
    }

    /** Reports how the stored anchors resolve against `document`. */
    private fun reportResolution(subjects: List<AnchorSubject>, document: AnchorDocument) {
        // Guards the division in `exact_pct` against zero subjects.
        if (subjects.isEmpty()) return
        var exact = 0
        var stale = 0
        var unresolved = 0
        for (subject in subjects) {
            val anchor = subject.anchor
            when {
                // A null anchor is unresolved, a current anchor whose block exists is exact, and
                // anything else, such as a current anchor whose block is gone, is stale.
                anchor == null -> unresolved++
                anchor.current && document.block(anchor.blockID) != null -> exact++
                else -> stale++
            }
        }
        Analytics.signal(
            "Anchor.resolution",
            mapOf(
                "total" to UsageMeter.Band.count(subjects.size),
                "exact" to UsageMeter.Band.count(exact),
                "stale" to UsageMeter.Band.count(stale),
                "unresolved" to UsageMeter.Band.count(unresolved),
                "exact_pct" to (exact * 100 / subjects.size).toString(),
            ),
        )
    }

    /** A parsed anchor document together with its block owner index. */
    class Structure(val document: AnchorDocument) {
        /**
         * Built once, when the structure is created from its document.
         */
        val index = StructuralAnchorResolver.BlockOwnerIndex(document)
    }

    private companion object {
        const val TAG = "BradaniaAnchors"
    }
}
