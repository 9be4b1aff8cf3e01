package com.bradania.desktop.export

import java.io.File

/**
 * Writes [archiveBytes] to [target], creating its parent folder when necessary.
 */
fun writeArchiveFile(target: File, archiveBytes: ByteArray) {
    // The absolute path gives a parent even for a bare relative file name.
    target.absoluteFile.parentFile?.mkdirs()
    target.writeBytes(archiveBytes)
}
