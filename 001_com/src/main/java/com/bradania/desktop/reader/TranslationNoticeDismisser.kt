/*
 * Adapts ReaderTranslationPaint's notice dismissal into a plain no-argument callback.
 */
package com.bradania.desktop.reader

internal class TranslationNoticeDismisser(private val paint: ReaderTranslationPaint) : () -> Unit {
    override operator fun invoke() = paint.dismissNotice()
}
