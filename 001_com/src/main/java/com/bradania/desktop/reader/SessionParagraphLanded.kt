/*
 * Forwards the given translation engine straight to the receiver's paragraphLanded.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.observability.Analytics

internal fun ReaderTranslationPaint.sessionParagraphLanded(engine: Analytics.TranslationEngine) =
    paragraphLanded(engine)
