package com.bradania.desktop.reading

import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.ReadingBucket
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.ReadingInkPlacement
import com.bradania.zotero.reading.ReadingInkPlacer
import com.bradania.zotero.reading.ReadingInkResolver
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.ReadingUnplacedInk
import com.bradania.mendeley.reading.ResolvedStroke
import com.bradania.zotero.reading.SourceBlock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Read-only ink over the stream, as two views sharing one placement result.
 *
 * - [strokes] — the stored strokes of a bucket, resolved against the current geometry.
 * - [unplacedNotes] — the ink that placement could not position.
 *
 * A refresh publishes the quick pass first, then waits briefly before running
 * the full placement.
 */
internal class ReadingInkView {
    /** Shown buckets of the last published placement, keyed by bucket id. */
    var buckets by mutableStateOf<Map<Long, ReadingBucket>>(emptyMap())
        private set

    /** The last published placement. */
    var placement by mutableStateOf(ReadingInkPlacement.Result.EMPTY)
        private set

    /**
     * Recomputed only when [placement] is replaced, not on each read.
     */
    val unplacedNotes by derivedStateOf { ReadingUnplacedInk.notes(placement) }

    private val placer = ReadingInkPlacer()

    /**
     * A null model clears both views at once, so no stale bucket outlives its document.
     */
    suspend fun refresh(ink: InkDocModel?, items: List<ReadingItem>, sources: Map<String, SourceBlock>) {
        if (ink == null) {
            buckets = emptyMap()
            placement = ReadingInkPlacement.Result.EMPTY
            return
        }
        try {
            val evidence = ink.readingEvidence()
            placer.quick(evidence, items, sources)?.let { quick ->
                publish(quick.result)
                // An unchanged quick pass is final: no delay and no full placement.
                if (quick.unchanged) return
                // Let the edit burst drain before full placement runs.
                delay(400)
            }
            // Runs directly when the quick pass returns null, skipping the delay.
            publish(placer.place(evidence, items, sources))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed placement clears the ink instead of propagating.
            // Class name only: a message can carry a formatted highlight's actual words.
            Log.w("BradaniaReading", "ink placement: ${e::class.simpleName}")
            publish(ReadingInkPlacement.Result.EMPTY)
        }
    }

    /**
     * Both states are set together, so [buckets] always matches the [placement] it came from.
     */
    private fun publish(result: ReadingInkPlacement.Result) {
        buckets = result.shown
        placement = result
    }

    /**
     * True only for buckets shown by the last published placement.
     */
    fun has(bucket: Long): Boolean = bucket in buckets

    /** Strokes the resolver cannot place are dropped. */
    internal fun strokes(
        bucket: Long,
        geometry: InkGeometry,
        density: Float,
    ): List<ResolvedStroke> {
        // An unknown or no longer shown bucket yields no strokes rather than an error.
        val stored = buckets[bucket] ?: return emptyList()
        return stored.strokes.mapNotNull { dto ->
            ReadingInkResolver.resolve(stored.drawn(dto), stored.spaceOf(dto.id), geometry, density)
        }
    }

}
