/*
 * Keeps a PDF's annotation anchors in line with its parsed structure. adopt parses a structure
 * envelope and publishes it in structure, which settle and backfillIn then read. settle runs one
 * pass at a time under settleLock. If any stored anchor was recorded against a different content
 * hash, it plans a re-anchor and applies it through the caller's write callback. On each pass that
 * gets past its early returns, it then backfills missing anchors and reports resolution counts
 * once. backfillIn has the core library write new anchors into the doc bytes and adopts the result
 * only when the bytes changed.
 */
package com.bradania.desktop.reader

import android.util.Log
import com.bradania.mendeley.annotations.AnchorBackfill
import com.bradania.mendeley.annotations.AnchorConfidence
import com.bradania.mendeley.annotations.AnchorDocument
import com.bradania.mendeley.annotations.AnchorSubject
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.ReanchorPlan
import com.bradania.mendeley.annotations.StructuralAnchorResolver
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PdfContentHash
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PaperAnchoring(
    private val pdfFile: File,
    private val annotations: AnnotationDocModel,
) {
    /**
     * Volatile so readers outside parseLock see the latest value; only adopt assigns it.
     */
    @Volatile
    var structure: Structure? = null
        private set

    /**
     * Recorded even when parsing failed, so the same bad envelope is not parsed again.
     */
    private var parsedEnvelope: String? = null
    private val parseLock = Mutex()
    private val settleLock = Mutex()
    /**
     * Content hash for which a re-anchor last completed; it blocks repeating that work for the
     * same hash unless forced.
     */
    private var reanchoredFor: String? = null
    /**
     * Resolution analytics are sent at most once per instance.
     */
    private var reported = false

    suspend fun contentSha1(): String = PdfContentHash.sha1(pdfFile)

    suspend fun adopt(envelope: String): Structure? = parseLock.withLock {
        // Returns the cached result, which is null if the earlier parse of this envelope failed.
        if (parsedEnvelope == envelope) return@withLock structure
        structure = runCatching { Structure(AnchorDocument.fromEnvelope(envelope)) }
            .onFailure { Log.w(TAG, "structure parse failed: ${it::class.simpleName}") }
            .getOrNull()
        parsedEnvelope = envelope
        structure
    }

    /**
     * Yields null when anchors can't be read, but rethrows cancellation so the broad Throwable
     * catch does not swallow coroutine cancellation.
     */
    private fun subjects(bytes: ByteArray): List<AnchorSubject>? = try {
        AnchorSubject.parseAll(BradaniaCore.annotationsAnchors(bytes))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Throwable) {
        Log.w(TAG, "anchors unavailable: ${t::class.simpleName}")
        null
    }

    /** Re-anchors annotations when the PDF's content hash has drifted; returns
     *  the re-anchor summary when a non-empty plan was applied this pass. */
    suspend fun settle(
        pdf: OpenPdfDocument,
        isOpen: () -> Boolean,
        write: suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean,
        force: Boolean = false,
    ): Summary? = withContext(Dispatchers.Default) {
        settleLock.withLock {
            // Non-persistent annotation models are skipped entirely, including backfill and
            // reporting.
            if (!annotations.persistent) return@withLock null
            val structure = structure ?: return@withLock null
            val doc = annotations.doc ?: return@withLock null
            val anchors = subjects(doc) ?: return@withLock null
            if (anchors.isEmpty()) return@withLock null

            val sha1 = contentSha1()
            var summary: Summary? = null
            // Example: with current hash "b", a subject anchored with source "a" counts as drift.
            // Subjects without a source hash never do, and an empty computed hash turns drift off.
            val drift = sha1.isNotEmpty() && anchors.any { subject ->
                val source = subject.anchor?.sourceContentSha1
                !source.isNullOrEmpty() && source != sha1
            }
            // force re-plans even when reanchoredFor already equals this hash.
            if (drift && (force || reanchoredFor != sha1)) {
                val plan = withContext(BackgroundWork.context) {
                    planReanchor(anchors, structure, sha1, pdf)
                }
                // Marker only on completion: a run whose reader closed
                // mid-flight leaves it unset so the next pass retries.
                if (!isOpen()) return@withLock null
                reanchoredFor = sha1
                if (!plan.isEmpty) {
                    // A non-empty plan may hold only unresolved entries; then nothing is written,
                    // but it is still logged and reported.
                    if (plan.moves.isNotEmpty()) apply(plan, write)
                    Log.i(
                        TAG, "reanchored moved=${plan.moves.size} " +
                            "unresolved=${plan.unresolved.size} " +
                            "confidence=${plan.moves.groupingBy { it.confidence }.eachCount()}"
                    )
                    reportReanchored(plan)
                    summary = Summary(plan.moves.size, plan.unresolved.size)
                }
            }
            // Every pass: top up missing or stale anchors.
            write { model -> backfillIn(model) }
            if (!reported) {
                reported = true
                // Re-read the doc so the counts include the backfill above.
                val settled = annotations.doc?.let { subjects(it) }
                if (settled != null) reportResolution(settled, structure.document)
            }
            summary
        }
    }

    private suspend fun apply(
        plan: ReanchorPlan,
        write: suspend (suspend (AnnotationDocModel) -> Unit) -> Boolean,
    ) {
        // The plan, tagged with the model's actor, is sent as UTF-8 JSON bytes that the model
        // applies inside the write callback.
        val wire = plan.toWireJson(AnnotationDocModel.ACTOR).toString().toByteArray(Charsets.UTF_8)
        write { model -> model.applyWire(wire) }
    }

    /** Writes structural anchors for subjects whose anchor isn't current;
     *  returns true when the doc's bytes changed and were adopted. */
    suspend fun backfillIn(model: AnnotationDocModel): Boolean {
        val structure = structure ?: return false
        val bytes = model.doc ?: return false
        return try {
            val anchors = subjects(bytes) ?: return false
            // A null anchor counts as not current, so any unanchored subject leads to planning.
            if (anchors.all { it.anchor?.current == true }) return false
            val sha1 = contentSha1()
            val assigns = withContext(Dispatchers.Default) {
                planBackfill(anchors, structure, sha1)
            }
            if (assigns.isEmpty()) return false
            val mutated = BradaniaCore.annotationsSetAnchors(
                bytes, AnchorBackfill.toWireJson(assigns).toString().toByteArray(Charsets.UTF_8),
            )
            // Identical bytes mean the backfill changed nothing, so nothing is adopted and false
            // tells the caller the doc is unchanged.
            if (mutated.contentEquals(bytes)) return false
            model.adopt(mutated)
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            Log.w(TAG, "backfill failed: ${t::class.simpleName}")
            false
        }
    }

    /** Reports re-anchor counts, bucketed through [UsageMeter.Band]. */
    private fun reportReanchored(plan: ReanchorPlan) = Analytics.signal(
        "Anchor.reanchored",
        mapOf(
            "moved" to UsageMeter.Band.count(plan.moves.size),
            "unresolved" to UsageMeter.Band.count(plan.unresolved.size),
            "exact" to UsageMeter.Band.count(
                plan.moves.count { it.confidence == AnchorConfidence.EXACT_BLOCK },
            ),
            "fingerprint" to UsageMeter.Band.count(
                plan.moves.count { it.confidence == AnchorConfidence.FINGERPRINT },
            ),
            "quote" to UsageMeter.Band.count(
                plan.moves.count {
                    // Both quote confidences share one bucket.
                    it.confidence == AnchorConfidence.QUOTE_IN_SECTION ||
                        it.confidence == AnchorConfidence.QUOTE_IN_DOCUMENT
                },
            ),
        ),
    )

    private fun reportResolution(subjects: List<AnchorSubject>, document: AnchorDocument) {
        if (subjects.isEmpty()) return
        var exact = 0
        var stale = 0
        var unresolved = 0
        subjects.forEach { subject ->
            val anchor = subject.anchor
            when {
                // A current anchor whose block is missing from the document counts as stale, not
                // exact.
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

    /**
     * Counts of moved and unresolved subjects from a non-empty re-anchor plan.
     */
    data class Summary(val moved: Int, val unresolved: Int)

    /**
     * Builds the block-owner index once, when the structure is created, so each pass reuses it.
     */
    class Structure(val document: AnchorDocument) {
        val index = StructuralAnchorResolver.BlockOwnerIndex(document)
    }

    private companion object {
        const val TAG = "BradaniaAnchors"
    }
}
