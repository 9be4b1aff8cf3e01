package com.bradania.desktop.reader

/** True once reading has settled, either ready or failed. */
fun isEnvelopeSettled(status: ReaderState.ReadingStatus): Boolean =
    status == ReaderState.ReadingStatus.Ready || status == ReaderState.ReadingStatus.Failed
