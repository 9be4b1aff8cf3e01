package com.bradania.desktop.handwriting

import com.bradania.mendeley.handwriting.HandwritingRecognizing
import com.bradania.mendeley.handwriting.InkStroke
import kotlin.jvm.internal.Ref

/**
 * Wraps a recognizer so every page it reads advances the progress count,
 * capped at [stale].
 */
internal class CountingRecognizing(
    private val base: HandwritingRecognizing,
    private val read: Ref.IntRef,
    private val stale: Int,
    private val indexing: HandwritingIndexing,
) : HandwritingRecognizing by base {
    /**
     * Only recognize is counted; every other member delegates to base unchanged.
     */
    override suspend fun recognize(strokes: List<InkStroke>) =
        base.recognize(strokes).also {
            // The count advances only after base returns; a throwing read is not counted.
            read.element++
            if (stale > 0) indexing.progress = read.element.coerceAtMost(stale) to stale
        }
}
