/*
 * Function object that calls dismissNotice on the wrapped ReaderTranslationPaint when invoked.
 */
package com.bradania.desktop.reader

private class DismissNoticeRef(private val receiver: ReaderTranslationPaint) : (() -> Unit) {
    override fun invoke() = receiver.dismissNotice()
}
