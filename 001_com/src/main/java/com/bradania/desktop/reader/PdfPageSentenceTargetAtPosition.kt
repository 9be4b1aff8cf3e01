package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import com.bradania.mendeley.translation.SentenceLinkPaper

/** Looks up the sentence-link target at [position] on page [index]. */
internal suspend fun DesktopSentenceLink.sentenceTargetAtPosition(
    position: Offset,
    inverse: FloatArray?,
    sentenceSide: DesktopSentenceLink.Side,
    index: Int,
    pxPerPoint: Float,
    matrixState: MutableState<Matrix?>,
    currentPatches: State<List<TranslationPaintPatch>>,
): SentenceLinkPaper.Target? = pdfPageSentenceAt(
    inverse,
    sentenceSide,
    index,
    pxPerPoint,
    matrixState,
    currentPatches,
    position,
)
