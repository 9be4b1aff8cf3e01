package com.bradania.zotero.webdav

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the part file as the attachment: a .pdf destination must really hold a PDF,
 * then the part file replaces the destination atomically.
 */
private suspend fun CoroutineScope.moveDownloaded(destination: File, part: File): Path {
    // A destination ending in .pdf, in any case, is rejected unless the part file starts like a
    // PDF, so no non-PDF bytes replace an existing attachment.
    if (destination.name.endsWith(".pdf", ignoreCase = true) && !ZoteroWebDavFiles.isPdf(part)) {
        throw WebDavError.FileNotInZip()
    }
    // The move is atomic and replaces any existing destination in one step.
    return Files.move(
        part.toPath(),
        destination.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE,
    )
}
