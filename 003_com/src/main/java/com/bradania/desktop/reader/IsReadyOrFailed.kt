package com.bradania.desktop.reader

/** True once reading has settled, either Ready or Failed. */
internal val ReaderState.ReadingStatus.isReadyOrFailed: Boolean get() =
    this == ReaderState.ReadingStatus.Ready || this == ReaderState.ReadingStatus.Failed
