package com.bradania.desktop.export

import java.io.File

/** Writes the review table CSV into the package directory. */
internal fun writeReviewTable(dir: File, bytes: ByteArray) {
    // Replaces any existing review-table.csv in the directory; the directory must already exist.
    File(dir, "review-table.csv").writeBytes(bytes)
}
