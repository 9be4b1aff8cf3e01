package com.bradania.desktop.export

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Batch helpers for workflows that extract more than one paper. The per-paper
 * loop lives in [PaperBatch]; SectionBatch adds the row ordering and the
 * extract writers.
 */
class SectionBatch {

    /**
     * Sorting is stable, so rows with the same state, title and year keep their input order. A
     * missing year maps to Int.MIN_VALUE, so it sorts last under descending order.
     */
    companion object {
        /**
         * Orders batch rows. Rows without a result go after finished ones, then
         * rows are ordered by lowercased title ascending, and rows with the same
         * title by year descending, with year-less papers after dated ones.
         */
        fun sorted(rows: List<PaperBatch.Row>): List<PaperBatch.Row> =
            rows.sortedWith(
                compareBy<PaperBatch.Row> { it.result == null }
                    .thenBy { it.paper.title.lowercase() }
                    .thenByDescending { it.paper.metadata?.year ?: Int.MIN_VALUE },
            )
    }

    /**
     * Writes `text` to `file`, creating the parent directories first.
     */
    suspend fun extract(file: File, text: String) {
        withContext(Dispatchers.IO) {
            // parentFile is null for a bare relative name, so nothing is created then.
            file.parentFile?.mkdirs()
            // Replaces any existing content, encoded as UTF-8.
            file.writeText(text)
        }
    }

    /**
     * Writes a comparison matrix's CSV companion as `comparison.csv` in `dir`.
     */
    suspend fun writeCompanions(dir: File, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            // The directory is not created here, so writeBytes throws if dir is missing; an
            // existing comparison.csv is overwritten.
            File(dir, "comparison.csv").writeBytes(bytes)
        }
    }
}
