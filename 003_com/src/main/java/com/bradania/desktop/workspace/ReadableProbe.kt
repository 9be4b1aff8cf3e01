package com.bradania.desktop.workspace

import android.util.Log
import com.bradania.desktop.companion.DocumentFormat
import com.bradania.desktop.companion.UnreadableDocumentException
import com.bradania.desktop.platform.readBytesShared
import java.io.File
import java.io.IOException

/**
 * Whether the file's content can be parsed by the given format.
 */
internal fun probeReadable(format: DocumentFormat, file: File): Boolean =
    try {
        // Parse the real content, not just check the file's name.
        format.parse(file.readBytesShared())
        // Reaching here means parse threw nothing; the parsed result itself is discarded.
        true
    } catch (e: UnreadableDocumentException) {
        // Only the parse failure's message is logged; the exception itself is dropped, so this
        // path never throws.
        Log.i("BradaniaWorkspace", "not shown: ${e.message}")
        false
    } catch (e: IOException) {
        // A read failure does not mark the file as unreadable.
        true
    }
