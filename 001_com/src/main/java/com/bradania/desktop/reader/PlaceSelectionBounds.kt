/*
 * Wraps a DesktopSentenceLink as a suspending function from a page and an index range to a
 * PdfRect, sending each call on to that link's selectionBounds.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.PdfRect

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.ranges.IntRange

// Reference to DesktopSentenceLink::selectionBounds, used when placing a target.
private class PlaceSelectionBounds(link: DesktopSentenceLink) :
    FunctionReferenceImpl(
        3, link, DesktopSentenceLink::class.java, "selectionBounds",
        "selectionBounds(ILkotlin/ranges/IntRange;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0,
    ),
    suspend (Int, IntRange) -> PdfRect {
    /**
     * The arity of 3 given above counts the continuation together with the page and the range.
     */
    override suspend fun invoke(page: Int, range: IntRange): PdfRect =
        (receiver as DesktopSentenceLink).selectionBounds(page, range)
}
