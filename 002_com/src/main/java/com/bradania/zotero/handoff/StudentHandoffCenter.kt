package com.bradania.zotero.handoff

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.ui.singletonStateOf
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Finds student handoff material, offers it, imports it and reports what happened.
 *
 * Material arrives either in the shared container or as a `.rectolyread` file. Container
 * imports are recorded in an import record beside the bundle; papers taken from a file are
 * remembered in SharedPreferences under [FILE_TAKEN_KEY]. Both count as already taken, so a
 * paper is not imported twice.
 */
class StudentHandoffCenter(
    private val prefs: SharedPreferences,
    private val bundleId: String,
    private val containerRoot: () -> File?,
    private val landing: () -> StudentHandoffImporter.Landing,
    private val labels: () -> StudentHandoffImporter.Labels,
    private val workDir: () -> File,
    private val reads: () -> Boolean = { BradaniaEdition.current.readsStudentHandoff },
) {
    /** What a pending handoff would import, and whether it came from a received file. */
    data class Offer(
        val papers: Int,
        val annotations: Int,
        val inkPages: Int,
        val fromFile: Boolean,
    )

    /** How a finished import went. */
    data class Outcome(
        val via: Via,
        val papers: Int,
        val failed: Int,
    )

    /** Where an import came from. */
    enum class Via(val wire: String) {
        OFFER("offer"),
        SETTINGS("settings"),
        FILE("file"),
    }

    var offer: Offer? by singletonStateOf<Offer?>(null)
        private set

    var untakenInContainer: Int by singletonStateOf(0)
        private set

    /** Papers applied, total — null when nothing is running. */
    var progress: Pair<Int, Int>? by singletonStateOf<Pair<Int, Int>?>(null)
        private set

    var outcome: Outcome? by singletonStateOf<Outcome?>(null)
        private set

    /** Set when a received file could not be read. */
    var fileProblem: Boolean by singletonStateOf(false)

    /** Whether handoff material has ever been found on this device; persisted under [SEEN_KEY]. */
    var hasSeenHandoff: Boolean by singletonStateOf(prefs.getBoolean(SEEN_KEY, false))
        private set

    /** A received file held back until its offer is accepted or declined. */
    private var staged: Staged? = null

    /** Keeps checks from overlapping. */
    private var checking = false

    val isImporting: Boolean get() = progress != null

    private fun noteSeen() {
        if (!hasSeenHandoff) {
            hasSeenHandoff = true
            // Written only on the first sighting, so later calls cost no preferences write.
            prefs.edit { putBoolean(SEEN_KEY, true) }
        }
    }

    /** Looks at the shared container and updates the offer and the untaken count. */
    suspend fun check() {
        // A staged file owns the current offer, so a container check would overwrite it; an import
        // in progress would report stale counts.
        if (!reads() || checking || isImporting || staged != null) return
        checking = true
        try {
            // Returning here leaves the previous offer and count untouched, unlike an unreadable
            // bundle, which clears both.
            val container = containerRoot() ?: return
            val alreadyTaken = fileTaken().keys
            val (plan, record) = withContext(Dispatchers.IO) { readCheck(bundleId, container) } ?: run {
                offer = null
                untakenInContainer = 0
                return
            }
            // Papers taken from a received file count as taken here too.
            val settled = alreadyTaken + (record?.papers?.keys ?: emptySet())
            val untaken = plan.untaken(settled)
            untakenInContainer = untaken.size
            if (untaken.isNotEmpty()) noteSeen()
            // Any existing record means the bundle was already decided on.
            if (record != null || untaken.isEmpty()) {
                offer = null
                return
            }
            val next = Offer(untaken.size, untaken.sumOf { it.annotationCount }, untaken.sumOf { it.inkPages }, fromFile = false)
            // Only publish a changed offer.
            if (offer != next) offer = next
            // Count the offer once per manifest.
            if (prefs.getLong(OFFERED_KEY, -1) != plan.manifest.createdAtMillis) {
                prefs.edit { putLong(OFFERED_KEY, plan.manifest.createdAtMillis) }
                Analytics.handoffOffered(untaken.size)
            }
        } finally {
            checking = false
        }
    }

    /**
     * Imports the container's papers that this device has not already taken, and records
     * the import beside them.
     */
    suspend fun importFromContainer(via: Via) {
        if (isImporting) return
        val container = containerRoot() ?: return
        val plan = withContext(Dispatchers.IO) { planFromContainer(container) } ?: return
        val existing = withContext(Dispatchers.IO) { StudentHandoffImportRecord.read(bundleId, container) }
        // Both file-taken papers and those in the existing record are excluded, so a paper is
        // never applied twice through either route.
        val alreadyTaken = fileTaken().keys + (existing?.papers?.keys ?: emptySet())
        val untaken = plan.untaken(alreadyTaken)
        val report = run(untaken)
        // Earlier records are merged in, so papers imported before stay counted as taken after
        // this write.
        val papers = (existing?.papers ?: emptyMap()) + report.taken
        write(
            StudentHandoffImportRecord(
                1,
                bundleId,
                StudentHandoffImportRecord.Decision.IMPORTED,
                System.currentTimeMillis(),
                plan.manifest.createdAtMillis,
                papers,
            ),
            container,
        )
        offer = null
        outcome = Outcome(via, report.imported, report.failures.size)
        Analytics.handoffImported(via, report.imported, report.failures.size, report.annotations, report.notes)
        // Rechecks so the untaken count reflects the record just written; the record now exists,
        // so the offer stays null.
        check()
    }

    /** Accepts the current offer, from a staged file or from the container. */
    suspend fun acceptOffer() {
        val s = staged
        if (s != null) importStaged(s) else importFromContainer(Via.OFFER)
    }

    /**
     * Declines the current offer. A staged file is discarded without a record; a container
     * bundle gets a declined record, so it is not offered again.
     */
    fun decline() {
        val s = staged
        if (s != null) {
            staged = null
            s.dir.deleteRecursively()
            offer = null
            Analytics.handoffDeclined()
            return
        }
        val container = containerRoot()
        if (container == null) {
            offer = null
            return
        }
        // A missing or unreadable manifest still gets a declined record, with a null createdAt.
        val createdAt = runCatching {
            StudentHandoffManifest.decode(File(container, "manifest.json").readBytes()).createdAtMillis
        }.getOrNull()
        write(
            StudentHandoffImportRecord(
                1,
                bundleId,
                StudentHandoffImportRecord.Decision.DECLINED,
                System.currentTimeMillis(),
                createdAt,
                emptyMap(),
            ),
            container,
        )
        offer = null
        Analytics.handoffDeclined()
    }

    fun dismissOutcome() { outcome = null }

    // ---- A `.rectolyread` that arrived from outside ----------------------------------

    /** Whether [name] ends in `.rectolyread`, ignoring case. */
    fun isHandoffFileName(name: String?): Boolean =
        name?.lowercase(Locale.ROOT)?.endsWith(".rectolyread") == true

    /**
     * Reads a received handoff file into a fresh work directory. With [offerFirst] and
     * untaken papers, the file is staged and offered; otherwise its papers are imported
     * right away. Returns false when handoff reading is off, an import is running, or the
     * file could not be read.
     */
    suspend fun receiveFile(file: File, offerFirst: Boolean): Boolean {
        if (!reads() || isImporting) return false
        // A random name keeps concurrent or repeated receipts from sharing a directory.
        val assess = File(workDir(), "StudentHandoffImport-${UUID.randomUUID()}")
        val plan = withContext(Dispatchers.IO) { receivePlan(assess, file) }
        if (plan == null) {
            assess.deleteRecursively()
            fileProblem = true
            // Reported as zero imported and one failed, matching the counts sent after a
            // successful file import.
            Analytics.handoffImportedFile(0, 1)
            return false
        }
        noteSeen()
        val alreadyTaken = fileTaken().keys + containerRecordPapers()
        val untaken = plan.untaken(alreadyTaken)
        if (offerFirst && untaken.isNotEmpty()) {
            // A previously staged file is replaced by this one.
            staged?.dir?.deleteRecursively()
            staged = Staged(assess, plan)
            offer = Offer(untaken.size, untaken.sumOf { it.annotationCount }, untaken.sumOf { it.inkPages }, fromFile = true)
            Analytics.handoffOffered(untaken.size)
            return true
        }
        try {
            // Without offerFirst, or when nothing is untaken, the import runs at once; with an
            // empty list it still writes the taken map and an outcome of zero.
            importPlanned(plan, untaken)
        } finally {
            assess.deleteRecursively()
        }
        return true
    }

    private suspend fun importStaged(staged: Staged) {
        try {
            // Cleared before the import, so a failed import cannot leave a staged file whose
            // directory has already been deleted.
            this.staged = null
            offer = null
            val alreadyTaken = fileTaken().keys + containerRecordPapers()
            importPlanned(staged.plan, staged.plan.untaken(alreadyTaken))
        } finally {
            staged.dir.deleteRecursively()
        }
    }

    /** Imports papers from a received file and remembers them as taken. */
    private suspend fun importPlanned(plan: StudentHandoffPlan, untaken: List<StudentHandoffPlan.Paper>) {
        val report = run(untaken)
        val taken = fileTaken().toMutableMap()
        // Each id maps to the paper's sha1; later imports overwrite earlier entries for the same
        // id.
        report.taken.forEach { (id, paper) -> taken[id] = paper.sha1 }
        // Stored as one JSON object string; fileTaken reads it back and treats a missing or
        // unparsable value as nothing taken.
        prefs.edit { putString(FILE_TAKEN_KEY, JSONObject(taken as Map<*, *>).toString()) }
        outcome = Outcome(Via.FILE, report.imported, report.failures.size)
        Analytics.handoffImportedFile(report.imported, report.failures.size)
        if (plan.missing > 0) {
            // A count, not a name.
            DiagnosticLog.recordFailure("handoff", "papers named by the manifest were not in the file", plan.missing.toString())
        }
    }

    private suspend fun run(papers: List<StudentHandoffPlan.Paper>): StudentHandoffImporter.Report {
        // Progress is non-null exactly while the importer runs, which is what isImporting reads;
        // the finally clears it even when apply throws.
        progress = 0 to papers.size
        try {
            return StudentHandoffImporter.apply(papers, labels(), landing()) { done, total ->
                progress = done to total
            }
        } finally {
            progress = null
        }
    }

    private fun fileTaken(): Map<String, String> {
        val json = prefs.getString(FILE_TAKEN_KEY, null) ?: return emptyMap()
        val parsed = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        // Non-string values come back through optString, so every entry is a string.
        return parsed.keys().asSequence().associateWith { parsed.optString(it) }
    }

    private fun containerRecordPapers(): Set<String> =
        containerRoot()?.let { StudentHandoffImportRecord.read(bundleId, it)?.papers?.keys } ?: emptySet()

    private fun write(record: StudentHandoffImportRecord, container: File) {
        try {
            val f = StudentHandoffImportRecord.file(bundleId, container)
            f.parentFile?.mkdirs()
            f.writeBytes(record.encoded())
        } catch (e: Exception) {
            DiagnosticLog.recordFailure("handoff", "record write failed", e.javaClass.simpleName)
        }
    }

    /** A received file's work directory and plan, waiting on the offer's decision. */
    private class Staged(val dir: File, val plan: StudentHandoffPlan)

    companion object {
        const val FILE_TAKEN_KEY = "bradania.handoff.fileTaken"
        const val OFFERED_KEY = "bradania.handoff.offeredManifest"
        const val SEEN_KEY = "bradania.handoff.seen"
    }
}
