package com.bradania.mendeley.handwriting

import android.content.Context
import android.util.Log
import com.bradania.mendeley.ink.InkSidecarStore
import com.bradania.mendeley.mendeley.AccountStore
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Indexes saved handwriting for text search. It walks saved `.bradania-ink.json` sidecars into [PageSource]s,
 * then diffs each page's stroke-set stamp and recognizer signature against [PageStore] so only pages whose
 * ink changed get re-recognized; unchanged pages are skipped without parsing their strokes. Recognition is
 * injected behind [HandwritingRecognizing].
 */
object HandwritingIndexer {
    private const val TAG = "BradaniaHandwriting"
    /** Background scope shared by the launch catch-up and the debounced refreshes. */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, e -> Log.w(TAG, "handwriting indexing failed", e) },
    )
    /** Per-file debounce jobs, cancelled and replaced as ink changes so a burst coalesces to one pass. */
    private val debounced = HashMap<String, Job>()
    /** Idle window before refreshing a file after its last ink change. */
    private const val DEBOUNCE_MS = 4_000L
    /** Guards the once-per-launch catch-up so re-entering doesn't queue a second full pass. */
    @Volatile private var didCatchUpThisLaunch = false
    /** Counts produced by one [update] for the caller to aggregate/log. */
    data class Summary(var recognized: Int = 0, var removed: Int = 0, var pending: Int = 0, var cutOff: Boolean = false)

    /** Page key variant for PDF ink pages. */
    const val VARIANT_PDF = "pdf"

    /**
     * One saved-ink page worth recognizing. Carries its own identity + content stamp plus a [strokes] loader
     * so [update] can skip unchanged pages without ever touching the page's strokes.
     */
    class PageSource(
        val path: String,
        val pageIndex: Int,
        /** Content stamp of the page's stroke set, see [stampOf]. */
        val stamp: String,
        val strokes: () -> List<InkStroke>,
    ) {
        val key get() = PageKey(VARIANT_PDF, pageIndex)
    }

    /** A store row's identity. */
    data class PageKey(val variant: String, val pageKey: Int)

    interface PageStore {
        /** Stored stamps for one file: identity → (content stamp, recognition signature) at last recognition. */
        fun inkPageStamps(path: String): Map<PageKey, PageStamp>
        /** Write one recognized page. */
        fun storeInkPage(row: PageRow)
        /** Drop pages [path] no longer carries. */
        fun removeInkPages(path: String, keys: Collection<PageKey>)
        /** Drop rows for ink files not in [notIn]. */
        fun removeInkFiles(notIn: Set<String>)
    }

    /** Stored stamp pair, diffed against a live page to decide a re-recognize. */
    data class PageStamp(val stamp: String, val signature: String)

    /** A recognized page to persist. */
    data class PageRow(
        val path: String,
        val key: PageKey,
        val pdfPage: Int?,
        val stamp: PageStamp,
        val text: String,
        val indexable: String,
        val rowsJson: String,
    )

    /**
     * Collect page sources from saved `.bradania-ink.json` sidecars. Scoped to a single [pdf] when supplied (its
     * sidecar), else walks the profile's ink files. Sidecars that fail to read are skipped. Each page's
     * stroke *loader* is captured so [update] only parses pages that need recognition.
     */
    fun pageSources(context: Context, profileId: String, pdf: File? = null): List<PageSource> {
        val sidecars = if (pdf != null) {
            listOf(InkSidecarStore.sidecarFor(pdf))
        } else {
            AccountStore.filesDir(context, profileId).walkTopDown()
                .filter { it.isFile && it.name.endsWith(".bradania-ink.json") }.toList()
        }
        return sidecars.flatMap { runCatching { sources(it) }.getOrDefault(emptyList()) }
    }

    /**
     * Resolve a sidecar to page sources for its companion PDF (same name with `.pdf`). A missing sidecar
     * yields no sources.
     */
    fun sources(sidecar: File): List<PageSource> {
        if (!sidecar.exists()) return emptyList()
        val pdfPath = File(sidecar.parentFile, sidecar.name.removeSuffix(".bradania-ink.json") + ".pdf").absolutePath
        return sourcesFromJson(pdfPath, String(Files.readAllBytes(sidecar.toPath()), Charsets.UTF_8))
    }

    /** Pages without strokes are skipped; a page's strokes are parsed only when its loader is called. */
    fun sourcesFromJson(pdfPath: String, json: String): List<PageSource> {
        val pages = JSONObject(json).optJSONArray(VARIANT_PDF) ?: return emptyList()
        return (0 until pages.length()).mapNotNull { i ->
            val page = pages.getJSONObject(i)
            val strokes = page.optJSONArray("strokes") ?: return@mapNotNull null
            if (strokes.length() == 0) return@mapNotNull null
            val ids = (0 until strokes.length()).map { strokes.getJSONObject(it).optString("id") }
            PageSource(pdfPath, page.getInt("pageIndex"), stampOf(ids)) { parseStrokes(strokes) }
        }
    }

    /** Content stamp of a page's saved strokes: SHA-1 over their ids in sorted order, so the stroke set
     *  decides the stamp, not the order on disk. */
    fun stampOf(strokeIds: List<String>): String =
        MessageDigest.getInstance("SHA-1").run {
            strokeIds.sorted().forEach { update(it.toByteArray()) }
            // The trailing zero byte keeps an empty id list from hashing to the same value as no
            // input at all, and ends the fed stream with a marker byte.
            update(0)
            digest().joinToString("") { "%02x".format(it) }
        }

    /** Parse one page's stroke array into [InkStroke]s, negating y. */
    private fun parseStrokes(strokes: JSONArray): List<InkStroke> =
        (0 until strokes.length()).map { i ->
            val s = strokes.getJSONObject(i)
            val points = s.getJSONArray("points")
            InkStroke(
                s.optString("id"),
                (0 until points.length()).map { j ->
                    val p = points.getJSONObject(j)
                    InkSample(p.getDouble("x").toFloat(), -p.getDouble("y").toFloat(), p.optDouble("t", 0.0).toFloat())
                },
                s.optDouble("width", 2.0).toFloat(),
            )
        }

    /** Flip recognized row bounds on the y axis back into page space before they are persisted. */
    private fun toPageSpace(rows: List<RecognizedRow>): List<RecognizedRow> =
        rows.map { recognizedRow -> recognizedRow.copy(bounds = InkBox(recognizedRow.bounds.minX, -recognizedRow.bounds.maxY, recognizedRow.bounds.maxX, -recognizedRow.bounds.minY)) }

    /** Serialize rows for storage in [PageRow.rowsJson]. */
    fun rowsToJson(rows: List<RecognizedRow>): String =
        JSONArray(rows.map { it.toJson() }).toString()

    /** Parse stored rows JSON back into rows; malformed payloads read as no rows rather than
     *  breaking the caller. */
    fun rowsFromJson(json: String): List<RecognizedRow> = runCatching {
        val array = JSONArray(json)
        (0 until array.length()).map { index -> RecognizedRow.fromJson(array.getJSONObject(index)) }
    }.getOrDefault(emptyList())

    /**
     * Reconcile [sources] against [index]: unstamped/changed pages are recognized (up to [budget]) and
     * persisted; unchanged pages are skipped without parsing their strokes; stored pages whose source no longer
     * exists — and (when [pruneFiles]) stored files not among [sources] — are removed. Pages left over by the
     * budget or [isCancelled] are counted as pending and set [Summary.cutOff].
     */
    suspend fun update(
        sources: List<PageSource>,
        recognizer: HandwritingRecognizing,
        index: PageStore,
        budget: Int = Int.MAX_VALUE,
        pruneFiles: Boolean = false,
        isCancelled: () -> Boolean = { false },
    ): Summary {
        val summary = Summary()
        val byFile = sources.groupBy { it.path }
        // Drop rows for ink files that are no longer among the sources; only for whole-profile scans.
        if (pruneFiles) index.removeInkFiles(byFile.keys)
        for ((path, fileSources) in byFile) {
            // One read per file supplies every stored stamp; the per-page diff is then in-memory.
            val stored = index.inkPageStamps(path)
            val present = fileSources.map { it.key }.toSet()
            val removedKeys = stored.keys.filterNot { it in present }
            index.removeInkPages(path, removedKeys)
            summary.removed += removedKeys.size
            for (source in fileSources) {
                val storedStamp = stored[source.key]
                // Up-to-date requires the content stamp AND the current recognizer signature.
                if (storedStamp != null && storedStamp.stamp == source.stamp &&
                    storedStamp.signature == recognizer.signature
                ) continue
                if (summary.recognized >= budget || isCancelled()) {
                    // Budget/cancel cut it off: remember it's still pending.
                    summary.pending += 1
                    summary.cutOff = true
                    continue
                }
                val strokes = runCatching { source.strokes() }.getOrNull() ?: continue
                val recognition = recognizer.recognize(strokes) ?: continue
                index.storeInkPage(
                    PageRow(
                        path = path,
                        key = source.key,
                        pdfPage = source.pageIndex,
                        stamp = PageStamp(source.stamp, recognizer.signature),
                        text = recognition.text,
                        indexable = recognition.indexable,
                        rowsJson = rowsToJson(toPageSpace(recognition.rows)),
                    ),
                )
                summary.recognized++
            }
        }
        return summary
    }

    /**
     * Incrementally refresh the index for a single PDF whose ink just changed: builds sources from that PDF's
     * own sidecar and recognizes only the pages whose stamp moved. No-ops when no recognizer is ready.
     */
    suspend fun refresh(context: Context, pdf: File, profileId: String = AccountStore.activeIdOrAnonymous): Summary =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val recognizer = ready(app) ?: return@withContext Summary()
            val database = BradaniaDatabase.get(app, profileId).apply { openWritable() }
            try {
                update(pageSources(app, profileId, pdf), recognizer, database.recognitionStore)
            } finally {
                database.close()
            }
        }

    /**
     * One background catch-up pass across the active profile's saved ink, recognizing at most [budget] pages
     * and stopping between pages once [isCancelled] says so. No-ops when no recognizer is ready.
     */
    suspend fun sweep(context: Context, budget: Int, isCancelled: () -> Boolean = { false }): Summary =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val recognizer = ready(app) ?: return@withContext Summary()
            val database = BradaniaDatabase.get(app, AccountStore.activeIdOrAnonymous).apply { openWritable() }
            try {
                update(pageSources(app, AccountStore.activeIdOrAnonymous), recognizer, database.recognitionStore, budget, pruneFiles = true, isCancelled = isCancelled)
            } finally {
                database.close()
            }
        }

    private suspend fun ready(context: Context): HandwritingRecognizing? {
        val recognizer = HandwritingSearch.recognizer(context) ?: return null
        if (!MlKitHandwritingRecognizer.ensureModels(context)) {
            Log.i(TAG, "recognition model not downloaded yet")
            return null
        }
        return recognizer
    }

    /**
     * Once-per-launch background catch-up over saved ink, gated by [HandwritingSearch.isAvailable] and the
     * process-scoped [didCatchUpThisLaunch] guard.
     */
    fun catchUpOncePerLaunch(context: Context, budget: Int = 12) {
        if (didCatchUpThisLaunch) return
        if (!HandwritingSearch.isAvailable(context)) return
        didCatchUpThisLaunch = true // latch only once we will run, so an early no-op stays retryable
        val app = context.applicationContext
        scope.launch { sweep(app, budget) }
    }

    /**
     * Coalesced live-sync hook called after ink changes: an in-flight debounce job for the same file is
     * cancelled and rescheduled, so a burst of changes runs one [refresh] after [DEBOUNCE_MS] of quiet.
     * Gated on [HandwritingSearch.isAvailable].
     */
    fun inkDidChange(context: Context, pdf: File) {
        if (!HandwritingSearch.isAvailable(context)) return
        val app = context.applicationContext
        synchronized(debounced) {
            debounced[pdf.path]?.cancel()
            debounced[pdf.path] = scope.launch {
                delay(DEBOUNCE_MS)
                refresh(app, pdf)
            }
        }
    }
}
