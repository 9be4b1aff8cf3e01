package com.bradania.desktop.workspace

import android.util.Log
import com.bradania.desktop.platform.readBytesShared
import com.bradania.desktop.companion.DocumentFormat
import com.bradania.desktop.companion.UnreadableDocumentException
import java.io.File
import java.io.IOException

/**
 * Would an open of these bytes get past the front door?
 *
 * Parses [file] with [format]; only a document the format rejects
 * counts as unreadable.
 */
suspend fun isReadable(format: DocumentFormat, file: File): Boolean = try {
    // Only the parse outcome matters; the parsed document is discarded.
    format.parse(file.readBytesShared())
    true
} catch (e: UnreadableDocumentException) {
    // A rejected document is logged and reported unreadable rather than thrown.
    Log.i("BradaniaWorkspace", "not shown: ${e.message}")
    false
} catch (e: IOException) {
    // A failed read says nothing about the format, so the open goes ahead.
    true
}
