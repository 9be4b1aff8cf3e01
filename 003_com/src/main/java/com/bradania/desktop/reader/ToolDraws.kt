package com.bradania.desktop.reader

/** True for tools that draw on the page: pen, eraser and marker. */
internal val ReaderState.Tool.drawsOnPage: Boolean
    get() = this == ReaderState.Tool.PEN || this == ReaderState.Tool.ERASER || this == ReaderState.Tool.MARKER
