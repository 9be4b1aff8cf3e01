/*
 * Loads check-trail summaries from JSON files in a folder and tallies, for one paper, the checks
 * and decisions they record. `read` lists the folder's non-hidden `.json` files newest first,
 * keeps at most `MAX_SUMMARIES`, and reads each one's name stem, text and modification time.
 * `decode` then drops bad names, re-orders and caps the list, and parses each body. `marks` totals
 * each entry's rows that match the paper and yields one `CheckTrailMark` per entry that has
 * checks.
 */
package com.bradania.mendeley.family.check

import com.bradania.family.CheckTrailSummary
import com.bradania.family.PaperRef
import java.io.File

object CheckTrailMarks {

    data class Entry(
        val fileId: String,
        val summary: CheckTrailSummary,
        val modified: Long? = null,
    )

    private val FILE_ID = Regex("[A-Za-z0-9._-]{1,128}")
    const val MAX_SUMMARIES = 500

    /**
     * Accepts 1 to 128 letters, digits, dots, underscores or hyphens with no leading dot, so
     * "run_2" passes and ".cache" fails.
     */
    fun isFileId(text: String): Boolean =
        text.matches(FILE_ID) && !text.startsWith(".")

    fun decode(raw: List<Triple<String, String, Long?>>): List<Entry> {
        val named = raw.filter { isFileId(it.first) }
        // Newest first, but only when every entry carries a timestamp.
        val ordered =
            if (named.all { it.third != null }) named.sortedByDescending { it.third }
            else named
        // The cap is applied before parsing, so bodies that fail to parse leave fewer than
        // `MAX_SUMMARIES` entries.
        return ordered.take(MAX_SUMMARIES).mapNotNull { (fileId, body, modified) ->
            runCatching { Entry(fileId, CheckTrailSummary.decode(body), modified) }.getOrNull()
        }
    }

    fun read(folder: File): List<Entry> {
        // A null from `listFiles`, such as for a missing folder, becomes an empty list.
        val files = folder.listFiles { file ->
            file.isFile && file.name.endsWith(".json") && !file.name.startsWith(".")
        } ?: emptyArray()
        val raw = files
            .sortedByDescending { it.lastModified() }
            .take(MAX_SUMMARIES)
            .mapNotNull { file ->
                runCatching {
                    // A file that cannot be read is skipped instead of failing the whole load.
                    Triple(file.name.removeSuffix(".json"), file.readText(), file.lastModified())
                }.getOrNull()
            }
        return decode(raw)
    }

    fun marks(
        ref: PaperRef,
        doi: String?,
        entries: List<Entry>,
    ): List<CheckTrailMark> =
        entries.mapNotNull { entry ->
            val rows = entry.summary.rows(ref, doi?.takeIf { it.isNotBlank() })
            if (rows.isEmpty()) return@mapNotNull null
            val checks = rows.sumOf { it.checks }
            if (checks <= 0) return@mapNotNull null
            CheckTrailMark(
                manuscriptId = entry.summary.manuscript.id ?: entry.fileId,
                manuscriptName = entry.summary.manuscript.name,
                checks = checks,
                accepted = rows.sumOf { it.decisions.accepted },
                rejected = rows.sumOf { it.decisions.rejected },
                pending = rows.sumOf { it.decisions.pending },
                notFound = rows.sumOf { it.verdicts.notFound },
            )
        }
}
