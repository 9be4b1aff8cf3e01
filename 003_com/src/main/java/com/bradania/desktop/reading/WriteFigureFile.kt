package com.bradania.desktop.reading

import java.io.File

import kotlin.io.writeBytes

/** Write the figure's PNG bytes to a chosen file. */
internal suspend fun writeFigureFile(file: File, bytes: ByteArray) {
    // Replaces any existing content of the file; a failed write propagates to the caller.
    file.writeBytes(bytes)
}
