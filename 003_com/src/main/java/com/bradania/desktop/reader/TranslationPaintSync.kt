/*
 * Unpacks a (twinOn, isTwin, engine) triple: twin mode sets or clears translationPaintSource,
 * otherwise only twinShown on translationPaintMade changes.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

/** Napojí překladovou malbu na stav čtečky a posouvá čtečku za stránkou malby. */
internal suspend fun ReaderState.syncTranslationPaint(
    triple: Triple<Boolean, Boolean, ReaderTranslationPaint?>,
) {
    val (twinOn, isTwin, engine) = triple
    if (isTwin) {
        translationPaintSource = if (twinOn) engine else null
        if (twinOn && engine != null) {
            // drop(1) skips the current ownerPage; each later page change scrolls the reader, and
            // the call does not return until its coroutine is cancelled.
            snapshotFlow { engine.ownerPage }
                .drop(1)
                .collect { page -> scrollTo(page) }
        }
    } else {
        translationPaintMade?.twinShown = twinOn
    }
}
