/*
 * Callback that forwards to dismissNotice on the given translation paint.
 */
package com.bradania.desktop.reader

class TranslationNoticeDismissAction(
    private val paint: ReaderTranslationPaint,
) : () -> Unit {
    override fun invoke() {
        paint.dismissNotice()
    }
}
