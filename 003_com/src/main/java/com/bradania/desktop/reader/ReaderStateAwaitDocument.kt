package com.bradania.desktop.reader

import kotlinx.coroutines.delay

/** Suspend until the background open has resolved or failed. */
internal suspend fun ReaderState.awaitDocument() {
    // Polls every 20 ms; returns on either outcome, so callers must still check whether document
    // is null.
    while (document == null && !openFailed) delay(20)
}

internal suspend fun ReaderState.awaitPositionSettled() {
    while (!positionSettled) delay(20)
}
