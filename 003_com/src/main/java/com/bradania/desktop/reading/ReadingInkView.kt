package com.bradania.desktop.reading

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.ink.ReadingBucket
import com.bradania.mendeley.ink.parseReadingBuckets
import com.bradania.mendeley.reading.InkGeometry
import com.bradania.mendeley.reading.ReadingInkResolver
import com.bradania.mendeley.reading.ResolvedStroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * Reading-surface ink overlay. Stroke geometry is a per-document cache refreshed via [refresh];
 * the resolved polylines are re-derived on each call from the cached bucket strokes and the
 * current geometry ([strokes]).
 */
class ReadingInkView {

    // One snapshot holds the whole per-document ink cache (buckets + strokes). An empty map is the
    // logical clear, so the surface needs no nullability and observes a single state.
    var buckets by mutableStateOf<Map<Long, ReadingBucket>>(emptyMap())
        private set

    /**
     * Re-read the ink for [doc], first settling it against the ink candidates of [items], and cache
     * the buckets that carry strokes. A null [doc] clears the cache; a failed settle falls back to
     * the unsettled [doc], and a failed parse leaves the cache empty.
     */
    suspend fun refresh(doc: ByteArray?, items: List<ReadingItem>) {
        // The cache is replaced in a single assignment after the background work completes, so
        // observers never see a partial map.
        buckets =
            doc?.let { bytes ->
                withContext(Dispatchers.Default) {
                    val settled =
                        if (items.isEmpty()) {
                            bytes
                        } else {
                            try {
                                // Each item's candidate JSON is spliced into one JSON array, so
                                // three items give "[a,b,c]"; the fragments are joined verbatim.
                                val candidates = "[" + items.joinToString(",") { it.inkCandidateJson } + "]"
                                BradaniaCore.readingInkSettle(bytes, candidates.toByteArray(Charsets.UTF_8))
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // Only the exception class name is logged, never its message; the
                                // refresh then proceeds with the unsettled bytes.
                                Log.w("BradaniaReading", "ink settle: " + e::class.simpleName)
                                bytes
                            }
                        }
                    // A parse failure yields an empty map, and buckets without strokes are dropped
                    // so that has() stays a plain key lookup.
                    runCatching { parseReadingBuckets(settled) }.getOrDefault(emptyMap())
                        .filterValues { it.strokes.isNotEmpty() }
                }
            }
                ?: emptyMap()
    }

    /** True iff [bucket] holds cached strokes (cheap gate; no polyline resolve). */
    fun has(bucket: Long): Boolean = bucket in buckets

    /**
     * Resolve the cached strokes of [bucket] to polylines for the given [geometry]. Reads [density]
     * per call, so a DPI change is picked up on the next call.
     */
    internal fun strokes(
        bucket: Long,
        geometry: InkGeometry,
        density: Float,
    ): List<ResolvedStroke> {
        val b = buckets[bucket] ?: return emptyList()
        // Strokes the resolver rejects (null) are skipped, so the result can be shorter than the
        // cached stroke list.
        return b.strokes.mapNotNull { ReadingInkResolver.resolve(it, b.space, geometry, density) }
    }
}
