/*
 * Wraps a DesktopSentenceLink as a suspending function that returns the PdfRect for a page and
 * index range by calling its selectionBounds, the same way PlaceSelectionBounds does.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.PdfRect

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.ranges.IntRange

// Reference to DesktopSentenceLink::selectionBounds, used for the source target.
private class SourceSelectionBounds(link: DesktopSentenceLink) :
    FunctionReferenceImpl(
        3, link, DesktopSentenceLink::class.java, "selectionBounds",
        "selectionBounds(ILkotlin/ranges/IntRange;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0,
    ),
    suspend (Int, IntRange) -> PdfRect {
    /**
     * Suspends until selectionBounds returns the rectangle, then hands it back unchanged.
     */
    override suspend fun invoke(page: Int, range: IntRange): PdfRect =
        (receiver as DesktopSentenceLink).selectionBounds(page, range)
}
