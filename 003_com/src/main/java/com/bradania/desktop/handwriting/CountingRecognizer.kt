/*
 * Wraps another recognizer, returning its result unchanged while bumping a shared counter and
 * publishing capped progress to the indexing object.
 */
package com.bradania.desktop.handwriting

import com.bradania.mendeley.handwriting.HandwritingPageText
import com.bradania.mendeley.handwriting.HandwritingRecognizing
import com.bradania.mendeley.handwriting.InkStroke
import kotlin.jvm.internal.Ref

/** Counts recognitions made through [base] and reports them as progress. */
internal class CountingRecognizer(
    private val base: HandwritingRecognizing,
    private val read: Ref.IntRef,
    private val stale: Int,
    private val indexing: HandwritingIndexing,
) : HandwritingRecognizing {
    override val signature: String get() = base.signature

    override suspend fun recognize(strokes: List<InkStroke>): HandwritingPageText? {
        val page = base.recognize(strokes)
        read.element += 1
        // Counts null results too; with stale 5 and seven reads, progress stays 5 to 5, and stale
        // zero leaves progress untouched.
        if (stale > 0) indexing.progress = read.element.coerceAtMost(stale) to stale
        return page
    }
}
