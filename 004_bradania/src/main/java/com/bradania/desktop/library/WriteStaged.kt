package com.bradania.desktop.library

import java.io.File

/**
 * Write the PDF bytes to [staged], creating its parent directory first.
 */
internal suspend fun writeStaged(staged: File, pdf: ByteArray) {
    // Parent directory may not exist yet; writeBytes would fail without it.
    staged.parentFile?.mkdirs()
    staged.writeBytes(pdf)
}
