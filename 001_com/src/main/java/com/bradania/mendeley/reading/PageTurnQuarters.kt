package com.bradania.mendeley.reading

import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.translation.TranslationPageTurns

/** Page-turn quarters for page [index], from its character boxes (see [TranslationPageTurns.textQuarters]). */
internal suspend fun OpenPdfDocument.pageTurnQuarters(index: Int) =
    TranslationPageTurns.textQuarters(charBoxes(index))
