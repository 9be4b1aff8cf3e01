/*
 * Function object that shows a given reference list entry on the PDF.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.cite.ReferenceListEntry

private class ShowReferenceAction(
    private val receiver: ReaderState,
) : (ReferenceListEntry) -> Unit {
    override fun invoke(reference: ReferenceListEntry) = receiver.showReferenceOnPdf(reference)
}
