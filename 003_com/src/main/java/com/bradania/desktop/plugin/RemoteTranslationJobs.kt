package com.bradania.desktop.plugin

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.CoreCompat
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.desktop.translation.PowerSource
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationPrefs
import com.bradania.desktop.translation.TranslationTier
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.reading.ReadingAstCache
import com.bradania.mendeley.sync.SyncCatalog
import com.bradania.mendeley.translation.MendeleyTranslationTransport
import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.ReadingTranslationUnits
import com.bradania.mendeley.translation.TranslationPrefetch
import com.bradania.mendeley.translation.TranslationShareAdoption
import com.bradania.mendeley.translation.TranslationShareFile
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Background worker that translates the units other readers requested for the user's own
 * Mendeley papers and pushes the results to the paper as a translation share.
 */
class RemoteTranslationJobs(
    private val plugin: TranslatePlugin,
    private val keyOf: (String) -> String = { BradaniaCore.translationKey(it) },
    private val ledgerFile: (String) -> File = ::defaultLedgerFile,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A translatable paper with its cached PDF in hand. */
    data class Paper(
        val entry: SyncCatalog.Entry,
        val pdf: File,
    ) {
        val documentId: String get() = entry.documentId
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One mutex serialises all paper work: the resident loop and request-serving.
    private val papers = Mutex()
    var status by mutableStateOf(ResidentStatus())
        private set
    private var loop: Job? = null
    private var ledger: Pair<String, RemoteJobsLedger>? = null

    @Synchronized
    private fun ledgerOf(account: String): RemoteJobsLedger {
        // Only the ledger of the most recent account is cached. Switching accounts reloads it from
        // that account's file.
        ledger?.let { if (it.first == account) return it.second }
        val fresh = RemoteJobsLedger.load(ledgerFile(account))
        ledger = account to fresh
        return fresh
    }

    val running: Boolean
        get() = loop?.isActive == true

    /** Start the periodic sweep (no-op if running). */
    @Synchronized
    fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch {
            // If the loop is cancelled while sweep() runs, the catch below logs it, and then
            // delay() throws, which ends the loop.
            while (isActive) {
                try {
                    sweep()
                } catch (failure: Throwable) {
                    Log.w(TAG, "sweep failed: ${failure::class.simpleName}: ${failure.message}")
                }
                delay(SWEEP_EVERY_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        loop?.cancel()
        loop = null
        // The status is reset so the UI does not show backlog or reason from a stopped loop.
        status = ResidentStatus()
    }

    /** Why the worker may not run — null when it can. */
    internal fun notReady(): String? = machineReason(
        modelReady = TranslationModelStore.ready(),
        tier = TranslationTiers.current,
        onBattery = PowerSource.current() == TranslationPrefetch.Power.BATTERY,
        signedIn = AccountStore.activeId != null,
        savesToLibrary = TranslationPrefs.sharesToLibrary,
    )

    /** One pass of the resident loop. */
    internal suspend fun sweep() {
        val reason = notReady()
        // The reason is stored on every pass, so the status clears once the machine becomes ready.
        status = status.copy(waiting = reason)
        if (reason != null) return
        val account = AccountStore.activeId ?: return
        val client = MendeleyClient(DesktopPlatform.context, account)
        // The user's own library only: never a group paper, and only papers whose PDF is cached.
        val local = SyncCatalog(DesktopPlatform.context, client.profileId).entries()
            .filter { it.groupId == null }
            .mapNotNull { entry ->
                val file = client.cachedFilePath(entry.fileId)
                if (file.isFile) Paper(entry, file) else null
            }
            .distinctBy { it.documentId }
        if (local.isEmpty()) {
            status = status.copy(backlog = 0)
            return
        }
        val ledger = ledgerOf(account)
        // The PDF's modification time is passed to the rules as a second input for ordering.
        val due = RemoteJobsRules.dueOrder(local, ledger, now(), Paper::documentId, { it.pdf.lastModified() })
        visit(
            due = due,
            ledger = ledger,
            ready = { notReady() == null && AccountStore.activeId == account },
            serve = { paper, budget ->
                papers.withLock {
                    val listed = client.files(paper.documentId)
                    val languages = MendeleyTranslationTransport
                        .requestedLanguages(listed.map { it.fileName }, paper.documentId, RemoteJobsRules.openCodes())
                    // A paper with no open requests counts as served with zero units and is not
                    // unfinished.
                    if (languages.isEmpty()) PaperOutcome(0, false)
                    else servePaper(account, client, paper, languages.toList(), listed, budget, ledger)
                }
            },
        )
    }

    /**
     * Visit the first papers of [due] in order while the machine stays ready and the unit
     * budget lasts. [serve] answers for one paper — what it translated, and whether the
     * request was left unfinished.
     */
    internal suspend fun visit(
        due: List<Paper>,
        ledger: RemoteJobsLedger,
        ready: () -> Boolean,
        serve: suspend (paper: Paper, budget: Int) -> PaperOutcome,
    ) {
        var translated = 0
        // The backlog counts the due papers that have never been checked.
        var backlog = due.count { ledger.checkedAt(it.documentId) == null }
        status = status.copy(backlog = backlog)
        // At most 25 papers are visited per sweep, and the 200-unit budget is shared by all of
        // them. If the first paper uses all 200, the loop stops before reaching the second.
        for (paper in due.take(25)) {
            if (translated >= 200) break
            currentCoroutineContext().ensureActive()
            if (!ready()) break
            val notYetSeen = ledger.checkedAt(paper.documentId) == null
            val served = try {
                serve(paper, 200 - translated)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Throwable) {
                Log.w(TAG, "doc ${paper.documentId}: ${failure::class.simpleName}: ${failure.message}")
                null
            }
            translated += served?.served ?: 0
            // An unfinished paper is checked with a zero interval instead of the usual one.
            ledger.checked(paper.documentId, now(), if (served?.unfinished == true) 0L else 6L)
            // Only a first check shrinks the backlog. The value is kept at or above zero.
            if (notYetSeen) status = status.copy(backlog = (--backlog).coerceAtLeast(0))
        }
        // The ledger is saved once, after the loop, including when it broke out early.
        ledger.save()
    }

    /**
     * Translate one language of one paper now, under the same lock as the sweep. [started]
     * fires once the cached PDF is found. Returns the number of translations pushed; throws
     * [NotReady] with the reason when the paper can't be served.
     */
    internal suspend fun serveNow(documentId: String, language: String, started: () -> Unit = {}): Int {
        notReady()?.let { throw NotReady(it) }
        // An unknown language is rejected before any account or catalog work is done.
        TranslatePlugin.language(language) ?: throw NotReady("not_available")
        val account = AccountStore.activeId ?: throw NotReady("signed_out")
        val client = MendeleyClient(DesktopPlatform.context, account)
        val entry = SyncCatalog(DesktopPlatform.context, client.profileId).entries()
            .firstOrNull { it.documentId == documentId && it.groupId == null }
            ?: throw NotReady("not_in_library")
        val pdf = client.cachedFilePath(entry.fileId)
        if (!pdf.isFile) throw NotReady("not_downloaded")
        // started() fires before the lock is taken, so it can run while a sweep still holds the
        // lock.
        started()
        val ledger = ledgerOf(account)
        return papers.withLock {
            val paper = Paper(entry, pdf)
            // The file list is fetched by the transport itself; the budget matches a sweep's.
            val served = servePaper(account, client, paper, listOf(language), null, 200, ledger)
            ledger.save()
            served.served
        }
    }

    /**
     * Each language of one paper: read the requests and the share, translate the units
     * someone wants within [budget], merge and push.
     *
     * Returns the translations pushed and whether the budget left part of the work undone.
     */
    private suspend fun servePaper(
        account: String,
        client: MendeleyClient,
        paper: Paper,
        languages: List<String>,
        listed: List<MendeleyClient.RemoteFile>?,
        budget: Int,
        ledger: RemoteJobsLedger,
    ): PaperOutcome {
        // Units are read at most once per paper, however many languages are asked for.
        var units: List<ReadingTranslationUnit>? = null
        var served = 0
        var unfinished = false
        for (code in languages) {
            // The budget is checked before each language. Reaching it with languages still left
            // marks the paper unfinished.
            if (served >= budget) {
                unfinished = true
                break
            }
            val target = TranslatePlugin.language(code) ?: continue
            val transport = MendeleyTranslationTransport(client, paper.documentId, code)
            val requests = transport.fetchRequests(listed)
            val want = requests.flatMap { it.wants }.toSet()
            if (want.isEmpty()) continue
            val remote = transport.fetchShare(listed)
            // Units are read lazily, only when some language actually has wanted units.
            val ast = units ?: readUnits(paper).also { units = it }
            val requestedKeys =
                RemoteJobsRules.wantedKeys(want, remote.merged?.let(TranslationShareFile::entriesOf).orEmpty(), ast, keyOf)
            // Units that failed settled under this model's stamp are not spent on again.
            val stamp = RemoteJobsLedger.stamp(TranslationModelStore.selectedModel().id, 6)
            val settledFailing = ledger.failed(paper.documentId, code, stamp)
            // Keys that failed settled under this stamp are removed from the wanted set. When
            // nothing is left, the language is skipped without translating.
            val wantedKeys = requestedKeys - settledFailing
            if (wantedKeys.isEmpty()) continue
            Log.i(TAG, "doc ${paper.documentId} [$code]: ${wantedKeys.size} units wanted")
            // A glossary already in the share is reused; otherwise one is authored here.
            val glossary = remote.merged?.let(TranslationShareFile::glossaryOf)
                ?: glossaryFor(ast, target)
            // Each language gets only what is left of the paper's budget.
            val outcome = translateWanted(ast, wantedKeys, target, glossary, budget - served)
            if (outcome.limited) unfinished = true
            ledger.noteFailed(paper.documentId, code, stamp, outcome.failed)
            if (outcome.reasons.isNotEmpty()) {
                Log.w(TAG, "doc ${paper.documentId} [$code]: ${outcome.entries.size} translated, not: ${outcome.reasons}")
            }
            // Nothing is pushed when no unit succeeded, even if some failed.
            if (outcome.entries.isEmpty()) continue
            // Account and consent are re-read immediately before the write.
            if (AccountStore.activeId != account || !TranslationPrefs.sharesToLibrary) {
                Log.i(TAG, "doc ${paper.documentId} [$code]: saving was turned off; nothing pushed")
                // This returns only what was pushed so far, with unfinished false. Any remaining
                // languages are left for a later sweep.
                return PaperOutcome(served, false)
            }
            val ours = ours(paper, code, outcome.entries, glossary)
            // An existing share is merged with ours. Without one, ours is merged with itself. If
            // the merge gives null, ours is pushed as it is.
            val toPush = remote.merged?.let { BradaniaCore.translationShareMerge(it, ours) ?: ours }
                ?: BradaniaCore.translationShareMerge(ours, ours) ?: ours
            transport.pushShare(toPush, remote.files)
            Log.i(TAG, "doc ${paper.documentId} [$code]: pushed ${outcome.entries.size} translations")
            served += outcome.entries.size
            HostPrefs.lastRequestServedAt = now()
        }
        return PaperOutcome(served, unfinished)
    }

    /** Our units as a share file for this paper and language. */
    internal fun ours(
        paper: Paper,
        code: String,
        entries: Map<String, UnitResult.Done>,
        glossary: String?,
    ): ByteArray {
        // One timestamp is shared by the file header and every entry in it.
        val at = TranslationShareFile.timestamp(now())
        return TranslationShareFile.share(
            paper.documentId,
            paper.entry.filehash,
            code,
            at,
            entries.mapValues { (_, done) ->
                TranslationShareAdoption.SharedEntry(done.text, done.model, done.pipeline, at)
            },
            glossary,
        )
    }

    /** Reading units of the paper in document order. */
    private suspend fun readUnits(paper: Paper): List<ReadingTranslationUnit> {
        val document = PdfiumEngine.open(paper.pdf, null)
        // The document is closed even when building or parsing the reading fails.
        try {
            val ast = ReadingAstCache.astJson(
                document,
                paper.entry.fileId,
                paper.pdf,
                File(DesktopPlatform.context.cacheDir, "reading"),
            )
            val (items) = ReadingEnvelope.parse(String(CoreCompat.readingPrepare(ast), Charsets.UTF_8))
            return ReadingTranslationUnits.units(items)
        } finally {
            document.close()
        }
    }

    /** A glossary for the paper in [language], made from the start of its text; null when none. */
    internal fun glossaryFor(units: List<ReadingTranslationUnit>, language: TranslationTargetLanguage): String? {
        // Only the first 2,500 characters of the newline-joined units feed the glossary. An
        // all-blank text makes no call at all.
        val sourceText = units.joinToString("\n") { it.text }.take(2_500)
        if (sourceText.isBlank()) return null
        val reply = plugin.call(
            JSONObject().put("op", "glossary").put("sourceText", sourceText).put("targetLanguage", language.english),
            TranslatePlugin.Priority.REMOTE,
        )
        if (reply.has("error")) {
            Log.w(TAG, "glossary [${language.code}]: ${reply.optString("error")}")
            return null
        }
        // A reply with an empty or blank text counts as no glossary.
        return reply.optString("text").ifBlank { null }
    }

    /**
     * Translate the wanted units in document order. [limit] caps how many are translated;
     * past it the outcome is marked limited.
     */
    internal suspend fun translateWanted(
        units: List<ReadingTranslationUnit>,
        wanted: Set<String>,
        language: TranslationTargetLanguage,
        glossary: String?,
        limit: Int,
    ): Outcome {
        val entries = LinkedHashMap<String, UnitResult.Done>()
        val failed = LinkedHashSet<String>()
        val reasons = mutableMapOf<String, Int>()
        var limited = false
        for (unit in units) {
            currentCoroutineContext().ensureActive()
            val key = keyOf(unit.text)
            // Keys come from the unit text, so repeated text is translated once. Keys that are not
            // wanted, already done, or already settled as failed are skipped before the limit
            // check.
            if (key !in wanted || key in entries || key in failed) continue
            // The limit is checked only when a wanted, unseen unit is reached, so limited is true
            // only if work actually remains. With limit 0 and one wanted unit, nothing is
            // translated and limited is true.
            if (entries.size >= limit) {
                limited = true
                break
            }
            when (val draft = translateUnit(unit, language, glossary)) {
                is UnitResult.Done -> entries[key] = draft
                is UnitResult.Failed -> {
                    reasons[draft.reason] = (reasons[draft.reason] ?: 0) + 1
                    // Only settled failures are remembered; an unsettled one ends this run.
                    if (!draft.settled) break else failed.add(key)
                }
            }
        }
        return Outcome(entries, failed, reasons, limited)
    }

    internal data class PaperOutcome(val served: Int, val unfinished: Boolean)

    internal fun translateUnit(
        unit: ReadingTranslationUnit,
        language: TranslationTargetLanguage,
        glossary: String?,
    ): UnitResult {
        /**
         * A null run is the only unsettled failure, and it ends the paper's run.
         */
        val run = plugin.runUnit(
            TranslationUnitRun.Request.of(unit, language, glossary),
            TranslatePlugin.Priority.REMOTE,
        ) ?: return UnitResult.Failed("error", settled = false)
        /**
         * The checks run in order: a stopped run, then empty text, then a rejection. A stopped run
         * is reported as "cut" even if it has text.
         */
        if (run.stoppedBy != null) return UnitResult.Failed("cut", settled = true)
        if (run.text.isEmpty()) return UnitResult.Failed("empty", settled = true)
        run.rejection?.let { return UnitResult.Failed(RemoteJobsRules.rejectionWord(it), settled = true) }
        return UnitResult.Done(run.text, TranslationModelStore.selectedModel().id, 6)
    }

    internal sealed interface UnitResult {
        data class Done(val text: String, val model: String, val pipeline: Int) : UnitResult
        // [settled] failures are recorded against the current stamp and skipped until it
        // changes; an unsettled one stops the paper's run.
        data class Failed(val reason: String, val settled: Boolean) : UnitResult
    }

    internal data class Outcome(
        val entries: Map<String, UnitResult.Done>,
        val failed: Set<String>,
        val reasons: Map<String, Int>,
        // The limit was reached while wanted units remained.
        val limited: Boolean,
    )

    companion object {
        const val TAG = "BradaniaTranslate"
        // Pause between sweeps of the resident loop.
        private const val SWEEP_EVERY_MS = 10 * 60_000L

        /** Why the machine may not run the worker, checked in this order; null when it can. */
        internal fun machineReason(
            modelReady: Boolean,
            tier: TranslationTier,
            onBattery: Boolean,
            signedIn: Boolean,
            savesToLibrary: Boolean,
        ): String? = when {
            // The order sets which reason is reported when several apply. For example, a missing
            // model hides being on battery.
            !modelReady -> "no_model"
            tier == TranslationTier.UNMEASURED -> "unmeasured"
            tier == TranslationTier.UNSUPPORTED -> "unsupported"
            onBattery -> "on_battery"
            !signedIn -> "signed_out"
            !savesToLibrary -> "no_consent"
            else -> null
        }

        private fun defaultLedgerFile(account: String): File =
            File(DesktopPlatform.dataDir, "plugin/remote-jobs-${account.filter { it.isLetterOrDigit() }}.json")
    }
}
