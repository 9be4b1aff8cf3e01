package com.bradania.desktop.reading

import java.io.File

import kotlin.io.writeBytes

/** Write the table's bytes to a chosen file. */
internal suspend fun writeTableFile(file: File, bytes: ByteArray) {
    // Overwrites an existing file at this path; write errors are thrown to the caller.
    file.writeBytes(bytes)
}
