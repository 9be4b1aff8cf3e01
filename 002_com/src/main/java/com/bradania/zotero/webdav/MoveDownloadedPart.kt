/*
 * Moves a downloaded part file onto its destination, throwing FileNotInZip when a destination
 * ending in .pdf receives a part that fails the PDF check.
 */
package com.bradania.zotero.webdav

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal fun moveDownloadedPart(dest: File, part: File): Path {
    if (dest.name.endsWith(".pdf", true) &&
        !ZoteroWebDavFiles.isPdf(part)
    ) {
        throw WebDavError.FileNotInZip()
    }
    return dest.toPath().let {
        Files.move(part.toPath(), it, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
