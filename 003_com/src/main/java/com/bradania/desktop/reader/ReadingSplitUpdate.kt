/*
 * wasSplit keeps the previous flag between calls: only a true-to-false change calls
 * readingSplitHidden, while every call with split true runs followReadingWithPdf.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState

internal suspend fun ReaderState.updateReadingSplit(
    split: Boolean,
    wasSplit: MutableState<Boolean>,
) {
    if (wasSplit.value && !split) {
        readingSplitHidden()
    }
    wasSplit.value = split
    if (split) {
        followReadingWithPdf()
    }
}
