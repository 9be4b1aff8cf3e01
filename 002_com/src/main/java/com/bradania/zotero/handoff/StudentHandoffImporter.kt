package com.bradania.zotero.handoff

import com.bradania.mendeley.annotations.isLiveAnnotation
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.PdfHeader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * Imports a student handoff bundle into the local library. Papers are matched by PDF content hash,
 * annotations merged by id with role labels, neutral ink carried along, and the guide note landed
 * as a sticky-note annotation.
 *
 * [apply] reaches storage only through [Landing]; the merge itself is the public, pure [merged]
 * transform, so its rules can be checked on plain JSON.
 */
object StudentHandoffImporter {
    /** Page height used when [Landing.pageHeight] has no value (US letter). */
    const val LETTER_HEIGHT_PT = 792.0

    /** Distance of the guide note from the page edges. */
    const val NOTE_INSET_PT = 24.0

    /** RGB color of the guide note. */
    val NOTE_COLOR: Triple<Int, Int, Int> = Triple(255, 214, 10)

    sealed class PlanError(message: String) : Exception(message) {
        class NoManifest : PlanError("no manifest")
        class Unreadable : PlanError("unreadable manifest")
        class NewerSchema(val schema: Int) : PlanError("schema $schema is newer than 1")
    }

    /** Read the manifest and resolve every path against the bundle root. Throws on a bundle this app
     *  cannot read; papers whose PDF is missing are counted and skipped. */
    fun plan(root: File): StudentHandoffPlan {
        val manifestFile = File(root, "manifest.json")
        if (!manifestFile.isFile) throw PlanError.NoManifest()
        val data = manifestFile.readBytes()
        val manifest = try {
            StudentHandoffManifest.decode(data)
        } catch (e: Exception) {
            // When decoding fails, the schema is still probed, so a newer bundle is reported as
            // NewerSchema instead of as unreadable.
            val schema = StudentHandoffManifest.schemaOf(data)
            if (schema != null && schema > 1)
                throw PlanError.NewerSchema(schema)
            throw PlanError.Unreadable()
        }
        // A manifest that decodes but declares a newer schema is still refused, because its fields
        // could mean something else.
        if (manifest.schema > 1)
            throw PlanError.NewerSchema(manifest.schema)

        val papers = ArrayList<StudentHandoffPlan.Paper>()
        var missingPDFs = 0
        for (entry in manifest.papers) {
            // A paper with an unsafe file id counts as one without a PDF.
            val pdf = if (StudentHandoffLayout.isSafeFileId(entry.fileId))
                StudentHandoffLayout.resolve(entry.pdf.path, root) else null
            if (pdf == null || !pdf.isFile) {
                missingPDFs++
                continue
            }
            val annotations = entry.annotations
                ?.let { StudentHandoffLayout.resolve(it.path, root) }
                ?.takeIf { it.isFile }
            val guide = entry.guide
                ?.let { StudentHandoffLayout.resolve(it.path, root) }
                ?.takeIf { it.isFile }
            papers += StudentHandoffPlan.Paper(
                entry.fileId,
                entry.title,
                pdf,
                entry.pdf.sha1.lowercase(),
                annotations,
                guide,
                annotations?.let { entry.annotations?.count ?: 0 } ?: 0,
                if (annotations != null)
                    (entry.annotations?.inkPages ?: 0) + (entry.annotations?.readingInkPages ?: 0) else 0,
            )
        }
        return StudentHandoffPlan(root, manifest, papers, missingPDFs)
    }

    // ─── The merge: pure, no I/O ─────────────────────────────────────────────────────────────────

    /** Localized labels: role names by field, the guide note's title and the summary label. */
    class Labels(
        val roles: Map<String, String>,
        val noteTitle: String,
        val summary: String,
    )

    /** The merged archive plus what the merge added to it. */
    class Merged(
        val archive: JSONObject,
        /** Imported rows that landed (the guide note included). */
        val added: Int,
        val noteAdded: Boolean,
        val inkPages: Int,
    )

    /**
     * Merge the incoming live rows into the existing ones. Existing live rows are kept as they are,
     * incoming rows whose id is already known are skipped, so importing the same bundle twice adds
     * nothing the second time. The guide note, if any, lands as one more row.
     */
    fun merged(
        existing: JSONObject?,
        incoming: JSONObject?,
        labels: Labels,
        note: StudentHandoffGuideNote?,
        studentFileId: String,
        localFileId: String,
        title: String,
        sha1: String,
        pageHeight: Double,
        nowMillis: Long,
    ): Merged {
        val existingRows = existing?.optJSONArray("annotations") ?: JSONArray()
        val known = HashSet<String>()
        val rows = JSONArray()
        for (i in 0 until existingRows.length()) {
            val row = existingRows.optJSONObject(i) ?: continue
            // Every existing id is recorded, tombstones included, so an incoming row cannot bring
            // back a row that was deleted locally under the same id.
            known.add(row.optString("id"))
            if (!row.isLiveAnnotation()) continue            // our tombstones never resurrect
            rows.put(row)
        }
        var added = 0
        val incomingRows = incoming?.optJSONArray("annotations") ?: JSONArray()
        for (i in 0 until incomingRows.length()) {
            val row = incomingRows.optJSONObject(i) ?: continue
            val id = row.optString("id")
            // Rows without an id are dropped because they could never be deduplicated, and adding
            // each id to known also stops duplicate ids inside the incoming bundle from landing
            // twice.
            if (id.isEmpty() || id in known || !row.isLiveAnnotation()) continue
            known.add(id)
            rows.put(labelled(row, labels))
            added++
        }
        val noteRow = noteAnnotation(note, studentFileId, labels, pageHeight, nowMillis)
        var noteAdded = false
        /**
         * The note's id depends only on the student file id, so after a first import it is already
         * known and a re-import adds no second note.
         */
        if (noteRow != null && noteRow.getString("id") !in known) {
            rows.put(noteRow); added++; noteAdded = true
        }

        val archive = JSONObject()
        archive.put("schemaVersion", 1)
        archive.put("exportedAt", StudentHandoffJSON.iso(nowMillis))
        archive.put("fileId", localFileId)
        archive.put("title", title)
        archive.put("contentSha1", sha1)
        archive.put("annotations", rows)
        archive.put("inkPages", JSONArray())
        // Change log and suppressions are kept verbatim: the existing ones first, else the incoming ones.
        val changeLog = existing?.optJSONArray("changeLog")
            ?: incoming?.optJSONArray("changeLog")
        if (changeLog != null) archive.put("changeLog", changeLog)
        val suppressed = existing?.optJSONArray("suppressedRemoteAnnotationIDs")
            ?: incoming?.optJSONArray("suppressedRemoteAnnotationIDs")
        if (suppressed != null) archive.put("suppressedRemoteAnnotationIDs", suppressed)

        /**
         * Ink that has neither pdf nor reading strokes is dropped, so an empty block never
         * triggers a write.
         */
        val ink = incoming?.optJSONObject("neutralInk")
            ?.takeIf { holdsStrokes(it) }
        if (ink != null) archive.put("neutralInk", ink)
        /**
         * Counts entries in both arrays, so for example 2 pdf entries and 3 reading entries give
         * 5.
         */
        val inkPages = ink?.let {
            (it.optJSONArray("pdf")?.length() ?: 0) + (it.optJSONArray("reading")?.length() ?: 0)
        } ?: 0

        return Merged(archive, added, noteAdded, inkPages)
    }

    private fun holdsStrokes(ink: JSONObject) =
        (ink.optJSONArray("pdf")?.length() ?: 0) > 0 || (ink.optJSONArray("reading")?.length() ?: 0) > 0

    /**
     * A copy of [row] with its role label written into the comment. Sticky notes and rows without a
     * known, labelled role come back unchanged.
     */
    fun labelled(row: JSONObject, labels: Labels): JSONObject {
        // Sticky notes keep their text untouched; role labels go only on other kinds.
        if (row.optString("kind") == "sticky_note") return row
        val tags = row.optJSONArray("tags")?.let { array ->
            (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) }
        }
        val field = StudentHandoffRole.field(tags) ?: return row
        val roleName = labels.roles[field] ?: return row

        // The copy keeps every other field of the row.
        val copy = JSONObject(row.toString())
        // A JSON null comment is passed as null rather than as the string optString would return
        // for it.
        val existingComment = if (row.has("comment") && !row.isNull("comment")) row.optString("comment") else null
        copy.put("comment", StudentHandoffRole.comment(existingComment, roleName))
        return copy
    }

    /**
     * The guide note as one sticky-note annotation row on page 1, or `null` when there is no note or
     * it is empty. Its id derives from [studentFileId], so a re-import yields the same row id.
     */
    fun noteAnnotation(
        note: StudentHandoffGuideNote?,
        studentFileId: String,
        labels: Labels,
        pageHeight: Double,
        nowMillis: Long,
    ): JSONObject? {
        if (note == null || note.isEmpty()) return null
        val lines = ArrayList<String>()
        lines += labels.noteTitle
        note.summary?.let { lines += "${labels.summary}: $it" }
        for ((field, text) in note.ownWords) {
            lines += "${labels.roles[field] ?: field}: $text"
        }
        // Near the top edge, inset from the left margin, never below the inset itself.
        val y = max(NOTE_INSET_PT, pageHeight - NOTE_INSET_PT)
        val point = JSONObject().put("x", NOTE_INSET_PT).put("y", y)
        val stamp = StudentHandoffJSON.iso(nowMillis)
        val row = JSONObject()
        row.put("id", stableId("handoff-note:$studentFileId"))
        row.put("kind", "sticky_note")
        row.put("positions", JSONArray().put(
            JSONObject().put("top_left", point).put("bottom_right", JSONObject(point.toString()))
                .put("page", 1),
        ))
        val (r, g, b) = NOTE_COLOR
        row.put("color", JSONObject().put("r", r).put("g", g).put("b", b))
        row.put("text", lines.joinToString("\n"))
        row.put("createdAt", stamp)
        row.put("lastModified", stamp)
        row.put("pendingOp", "none")
        return row
    }

    /** A stable, RFC 4122-shaped identifier from a seed — SHA-256, v5-like — so the guide note keeps
     *  one id across re-imports of the same bundle. */
    fun stableId(seed: String): String {
        // Only the first 16 bytes of the SHA-256 digest are used, enough for the 128 bits of a
        // UUID; the remaining 16 bytes are dropped.
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()).copyOf(16)
        // Forces the version nibble to 5: the high four bits of byte 6 become 0101, so the third
        // group always starts with "5".
        digest[6] = ((digest[6].toInt() and 0x0f) or 0x50).toByte()
        // Forces the RFC 4122 variant: the top two bits of byte 8 become 10, so the fourth group
        // always starts with 8, 9, a or b.
        digest[8] = ((digest[8].toInt() and 0x3f) or 0x80).toByte()
        val hex = digest.joinToString("") { "%02x".format(it) }
        // Splits the 32 hex digits as 8-4-4-4-12, giving the usual 36-character form with four
        // hyphens.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    // ─── Apply: read/merge/write per imported paper ──────────────────────────────────────────────

    /** What an import landed, summed over all papers. */
    class Report {
        var imported = 0
        var annotations = 0
        var inkPages = 0
        var notes = 0
        /** Per student file id, what was imported. */
        val taken = LinkedHashMap<String, StudentHandoffImportRecord.Taken>()
        /** Titles of papers that failed to import. */
        val failures = ArrayList<String>()
    }

    /** The library an import lands in. */
    interface Landing {
        /** Local papers by the SHA-1 of their PDF. */
        fun localBySha1(): Map<String, Placed>
        fun place(fileId: String, title: String, pdf: File): Placed
        /** The paper's current annotations JSON, or `null` when none exist yet. */
        fun existingAnnotations(placed: Placed): ByteArray?
        /**
         * Write [archive] for [placed]; [annotations] and [ink] tell whether it brings new rows and
         * neutral ink. Returns false when the archive could not be applied.
         */
        suspend fun apply(
            placed: Placed,
            archive: ByteArray,
            annotations: Boolean,
            ink: Boolean,
        ): Boolean
        /** Called once a paper has been imported. */
        fun landed(placed: Placed, title: String) {}
        /** The paper's page height in points, or `null` to fall back to [LETTER_HEIGHT_PT]. */
        fun pageHeight(placed: Placed): Double? = null
    }

    class ImportError(message: String) : Exception(message)

    private class Landed(
        val placed: Placed,
        val annotations: Int,
        val inkPages: Int,
        val note: Boolean,
    )

    data class Placed(val fileId: String, val pdf: File)

    /**
     * Import [papers] one by one. A paper that fails is logged and listed in [Report.failures]; the
     * rest still land. [progress] gets (done, total) before each paper and once at the end.
     */
    suspend fun apply(
        papers: List<StudentHandoffPlan.Paper>,
        labels: Labels,
        landing: Landing,
        nowMillis: Long = System.currentTimeMillis(),
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Report {
        val report = Report()
        // The local index is read once for the whole batch, so two papers with the same hash in
        // one import do not match each other through it.
        val localBySha1 = landing.localBySha1()
        papers.forEachIndexed { index, paper ->
            progress(index, papers.size)
            try {
                val landed = importOne(paper, labels, landing, localBySha1, nowMillis)
                // Counters are raised only after importOne returns, so a paper that fails adds
                // nothing but its title to failures.
                report.imported++; report.annotations += landed.annotations; report.inkPages += landed.inkPages
                if (landed.note) report.notes++
                report.taken[paper.fileId] =
                    StudentHandoffImportRecord.Taken(paper.sha1, landed.placed.fileId, nowMillis)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report.failures += paper.title
                // Only the exception class name is logged, not its message or the paper's title.
                DiagnosticLog.recordFailure(
                    "handoff", "import failed for a paper", e.javaClass.simpleName
                )
            }
        }
        // Always advance, even when papers failed.
        progress(papers.size, papers.size)
        return report
    }

    /** Verify, match or place, merge and write one paper. */
    private suspend fun importOne(
        paper: StudentHandoffPlan.Paper,
        labels: Labels,
        landing: Landing,
        localBySha1: Map<String, Placed>,
        nowMillis: Long,
    ): Landed {
        // The header check runs first, so a non-PDF is rejected before the whole file is read for
        // hashing.
        if (!FileInputStream(paper.pdf).use { PdfHeader.isPdf(it) }) throw ImportError("not a PDF")
        val sha1 = StudentHandoffJSON.sha1(paper.pdf)
        // plan lowercases the manifest hash, so this comparison assumes StudentHandoffJSON.sha1
        // also returns lowercase hex.
        if (sha1 != paper.sha1) throw ImportError("the PDF is not the manifest's")

        // The PDF is verified before a local paper is matched or placed.
        val placed = localBySha1[sha1] ?: landing.place(paper.fileId, paper.title, paper.pdf)

        // An incoming annotations file that is unreadable or malformed is treated as absent, so
        // the paper still imports its note and PDF instead of failing.
        val incoming = paper.annotations?.let { runCatching { JSONObject(String(it.readBytes())) }.getOrNull() }
        val note = paper.guide?.let { StudentHandoffGuideNote.read(it.readBytes()) }

        val existingData = landing.existingAnnotations(placed)
        // Malformed local annotations count as none; only live rows and ids that parse take part
        // in the merge.
        val existing = existingData?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
        val merged = merged(
            existing = existing, incoming = incoming, labels = labels,
            note = note, studentFileId = paper.fileId, localFileId = placed.fileId,
            title = paper.title, sha1 = sha1,
            pageHeight = landing.pageHeight(placed) ?: LETTER_HEIGHT_PT,
            nowMillis = nowMillis,
        )
        // Writing is skipped when nothing new came in, so a repeated import leaves storage alone;
        // the paper still counts as imported and landed is still called.
        if (merged.added > 0 || merged.inkPages > 0) {
            val ok = landing.apply(
                placed, StudentHandoffJSON.pretty(merged.archive).toByteArray(),
                merged.added > 0, merged.inkPages > 0,
            )
            if (!ok) throw ImportError("the archive could not be applied")
        }
        landing.landed(placed, paper.title)
        // The note is counted in added but reported separately, so it is subtracted here to leave
        // only the imported annotation rows.
        return Landed(placed, merged.added - (if (merged.noteAdded) 1 else 0), merged.inkPages, merged.noteAdded)
    }
}
