package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState

/**
 * Keeps the PDF beside the translation in step with the split: while the
 * split is shown the PDF follows the reading position.
 */
internal suspend fun readerSplitFollow(
    split: Boolean,
    state: ReaderState,
    wasSplit: MutableState<Boolean>,
) {
    // Closing the split is reported to the state before the new value is stored.
    if (wasSplit.value && !split) state.readingSplitHidden()
    // Storing the new value after the check lets the hidden report fire once per closing, not on
    // every call while closed.
    wasSplit.value = split
    if (split) state.followReadingWithPdf()
}
