/*
 * Runs a background service that finds the active account's downloaded personal-library PDFs, asks
 * the shared Zotero transport which languages and units other clients want, translates those units
 * through the plugin engine, and pushes merged share files back. start launches a loop that calls
 * sweep every ten minutes, and serveNow handles one chosen paper on request. Both paths pass the
 * notReady gates, use the per-account ledger cached in ledger, and take the serving mutex, so only
 * one paper is served at a time. All outside access goes through Host, which defaults to LiveHost.
 * The key function, the merge function and the clock are passed in as functions.
 */
package com.bradania.desktop.plugin

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.CoreCompat
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.reading.ReadingEnvelope
import com.bradania.desktop.translation.PowerSource
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationShareConsent
import com.bradania.desktop.translation.TranslationTier
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.desktop.translation.ZoteroShareClients
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.ReadingTranslationUnits
import com.bradania.mendeley.translation.TranslationPrefetch
import com.bradania.mendeley.translation.TranslationShareAdoption
import com.bradania.mendeley.translation.TranslationShareFile
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import com.bradania.zotero.translation.ZoteroTranslationTransport
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroQuotaException

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Translates, in the background, the units other clients have asked for in the
 * account's papers, and pushes the results to the shared translation files.
 */
class RemoteTranslationJobs internal constructor(
    private val plugin: TranslatePlugin,
    private val host: Host = LiveHost,
    private val keyOf: (String) -> String = BradaniaCore::translationKey,
    private val merge: (ByteArray, ByteArray) -> ByteArray? = BradaniaCore::translationShareMerge,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // attachmentKey holds the catalog file id, and parentItemKey holds the document id. As built
    // in paperFor and papers, parentItemKey is null when the document id equals the file id.
    internal data class Paper(
        val attachmentKey: String,
        val parentItemKey: String?,
        val pdf: File,
    )

    /** Everything the jobs read from or write to the rest of the app. */
    internal interface Host {
        /**
         * Null means signed out. The sweep reads this again before each paper, so a switch of
         * account mid-pass stops the pass.
         */
        fun account(): String?
        fun consent(account: String): Boolean?
        fun modelReady(): Boolean
        /**
         * Only FULL and ON_SCREEN let notReady pass this gate.
         */
        fun tier(): TranslationTier
        fun onBattery(): Boolean
        fun modelId(): String
        fun catalog(account: String): List<SyncCatalog.Entry>
        fun pdf(account: String, fileId: String): File
        fun transport(account: String, paper: Paper, language: String): ZoteroTranslationTransport

        /** The paper's translation units, parsed from its reading AST. */
        suspend fun units(paper: Paper): List<ReadingTranslationUnit>

        /**
         * One ledger file per account, loaded through ledgerOf.
         */
        fun ledgerFile(account: String): File
        /**
         * Epoch milliseconds of the last full-storage note, compared against now() in notReady.
         */
        fun storageFullSince(): Long?
        fun noteStorageFull()
        fun noteSaved()
    }

    // The SupervisorJob keeps one failed child from cancelling the scope. The IO dispatcher suits
    // the blocking file, PDF and network work done by sweeps.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // waiting holds the latest gate reason, or null. backlog counts papers the ledger has never
    // checked.
    var status by singletonStateOf(ResidentStatus())
        private set
    private var loop: Job? = null

    /** One paper is served at a time, by the sweep or by [serveNow]. */
    private val serving = Mutex()

    /** The ledger of the last account asked for, loaded once. */
    private var ledger: Pair<String, RemoteJobsLedger>? = null

    // The cache holds a single account. Asking for a different account loads that account's file
    // and replaces the cached pair. The lock covers sweep and serveNow, which may call this from
    // different threads.
    private fun ledgerOf(account: String): RemoteJobsLedger = synchronized(this) {
        ledger?.takeIf { it.first == account }?.second
            ?: RemoteJobsLedger.load(host.ledgerFile(account)).also { ledger = account to it }
    }

    val running: Boolean get() = loop?.isActive == true

    /** Idempotent: a running loop is left alone. */
    @Synchronized
    fun start() {
        // Checking isActive, rather than null, lets a finished or cancelled loop be replaced.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (true) {
                // runCatching keeps a failed pass from ending the loop. Cancellation still ends
                // it, because delay sits outside runCatching and throws there.
                runCatching { sweep() }.onFailure {
                    Log.w(TAG, "sweep failed: ${it::class.simpleName}: ${it.message}")
                }
                delay(SWEEP_EVERY_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        loop?.cancel()
        loop = null
        // Resetting status clears a stale waiting reason and backlog once the loop is gone.
        status = ResidentStatus()
    }

    /** Why nothing may run right now, in gate order; null means it may. */
    fun notReady(): String? {
        if (!host.modelReady()) return "no_model"
        when (host.tier()) {
            TranslationTier.UNMEASURED -> return "unmeasured"
            TranslationTier.UNSUPPORTED -> return "unsupported"
            TranslationTier.FULL, TranslationTier.ON_SCREEN -> {}
        }
        if (host.onBattery()) return "on_battery"
        val account = host.account() ?: return "signed_out"
        if (host.consent(account) != true) return "no_consent"
        host.storageFullSince()?.let { if (now() - it < STORAGE_FULL_REST_MS) return "storage_full" }
        return null
    }

    /** One pass; the number served. */
    internal suspend fun sweep(): Int {
        val gate = notReady()
        // The reason is published even when it is null, which clears an earlier reason.
        status = status.copy(waiting = gate)
        if (gate != null) return 0
        val account = host.account() ?: return 0
        val papers = papers(account)
        if (papers.isEmpty()) {
            status = status.copy(backlog = 0)
            return 0
        }
        val ledger = ledgerOf(account)
        // RemoteJobsRules.dueOrder gets the attachment key and the PDF's modification time as
        // selectors, together with the ledger and the current time.
        val due = RemoteJobsRules.dueOrder(
            papers, ledger, now(), { it.attachmentKey }, { it.pdf.lastModified() },
        )
        var backlog = due.count { ledger.checkedAt(it.attachmentKey) == null }
        status = status.copy(backlog = backlog)
        // The budget of 200 translations is shared across at most 25 papers per pass. If the first
        // paper pushes 180, the next may push at most 20. serve reports a paper as unfinished once
        // it reaches its budget.
        var budget = 200
        var served = 0
        for (paper in due.take(25)) {
            // The gates are checked again before each paper, so a model, power, consent or storage
            // change mid-pass stops the pass.
            if (budget <= 0 || notReady() != null || host.account() != account) break
            val unknown = ledger.checkedAt(paper.attachmentKey) == null
            val outcome = try {
                serving.withLock { serve(account, paper, null, budget, ledger) }
            } catch (e: ZoteroQuotaException) {
                // Park the round instead of failing it.
                host.noteStorageFull()
                Log.w(TAG, "zotero storage is full: nothing more is translated for a while")
                // A full storage counts as unfinished with nothing served. The storage note then
                // makes notReady stop this pass and the following ones for an hour.
                PaperOutcome(0, true)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed by the catch-all below.
                throw e
            } catch (e: Exception) {
                // One paper must not sink the round.
                Log.w(TAG, "doc ${paper.attachmentKey}: ${e::class.simpleName}: ${e.message}")
                PaperOutcome(0, false)
            }
            budget -= outcome.served
            served += outcome.served
            // Every paper tried is stamped, even one that failed. The last argument is 0L when the
            // paper has work left and 6L otherwise.
            ledger.checked(paper.attachmentKey, now(), if (outcome.unfinished) 0L else 6L)
            if (unknown) {
                backlog -= 1
                status = status.copy(backlog = backlog.coerceAtLeast(0))
            }
        }
        // The ledger is written once per pass, after the loop.
        ledger.save()
        return served
    }

    /**
     * A selected paper, translated now. Throws with the reason rather than silently
     * serving nothing.
     */
    internal suspend fun serveNow(
        documentId: String,
        language: String,
        started: () -> Unit = {},
    ): Int {
        // The gate, language, catalog and download checks all run before started(), so started is
        // only called once serving will actually be attempted.
        val gate = notReady()
        if (gate != null) throw NotReady(gate)
        if (language !in RemoteJobsRules.openCodes()) throw NotReady("not_available")
        val account = host.account() ?: throw NotReady("signed_out")
        val paper = paperFor(account, documentId)
        val ledger = ledgerOf(account)
        started()
        return try {
            // This waits for the mutex while a sweep is serving a paper. The on-demand paper gets
            // its own budget of 200.
            serving.withLock { serve(account, paper, language, 200, ledger).served }
        } catch (e: ZoteroQuotaException) {
            host.noteStorageFull()
            throw NotReady("storage_full")
        } finally {
            // Saved in finally, so failures and checks noted during serve are kept even when it
            // throws.
            ledger.save()
        }
    }

    /** Looks the id up as a file id first, then as a document id that must be unique. */
    private fun paperFor(account: String, documentId: String): Paper {
        val catalog = host.catalog(account)
        // A file id match wins. Otherwise the document id must match exactly one entry. Two
        // entries sharing a document id make singleOrNull return null, giving "not_in_library".
        val entry = catalog.firstOrNull { it.fileId == documentId }
            ?: catalog.filter { it.documentId == documentId }.singleOrNull()
            ?: throw NotReady("not_in_library")
        if (!servable(entry)) throw NotReady("not_in_library")
        val pdf = host.pdf(account, entry.fileId)
        if (!pdf.isFile) throw NotReady("not_downloaded")
        return Paper(entry.fileId, entry.documentId.takeIf { it != entry.fileId }, pdf)
    }

    // Entries whose PDF file is not on disk are dropped without error, unlike paperFor, which
    // throws "not_downloaded".
    private fun papers(account: String): List<Paper> =
        host.catalog(account).filter(::servable).mapNotNull { entry ->
            val pdf = host.pdf(account, entry.fileId)
            if (pdf.isFile) Paper(entry.fileId, entry.documentId.takeIf { it != entry.fileId }, pdf) else null
        }

    /** One paper across the requested languages, each language pushed as it finishes. */
    private suspend fun serve(
        account: String,
        paper: Paper,
        onlyLanguage: String?,
        budget: Int,
        ledger: RemoteJobsLedger,
    ): PaperOutcome {
        // A first transport is built for onlyLanguage, or for the Japanese code, just to list the
        // items once. The same listing is reused for every language below.
        val listing = host.transport(
            account, paper, onlyLanguage ?: TranslationTargetLanguage.JAPANESE.code,
        ).items()
        // With no explicit language, every open code is a candidate. The request files in the
        // listing then narrow this to the languages actually asked for.
        val codes = onlyLanguage?.let(::listOf) ?: RemoteJobsRules.openCodes()
        val langs = ZoteroTranslationTransport.requestedLanguages(
            listing.mapNotNull { it.filename }, paper.attachmentKey, codes,
        )
        if (langs.isEmpty()) return PaperOutcome(0, false)

        var served = 0
        var limited = false
        var units: List<ReadingTranslationUnit>? = null
        for (code in langs) {
            // No budget left: the paper is not finished.
            if (served >= budget) return PaperOutcome(served, true)
            val target = TranslationTargetLanguage.named(code) ?: continue
            val transport = host.transport(account, paper, code)
            // Wants from all request files are joined. The LinkedHashSet drops duplicates and
            // keeps first-seen order.
            val wants = transport.fetchRequests(listing).flatMapTo(LinkedHashSet()) { it.wants }
            if (wants.isEmpty()) continue
            val snapshot = transport.fetchShare(listing)
            // A missing merged share means no existing entries, so every wanted key that has a
            // unit stays pending.
            val existing = snapshot.merged?.let(TranslationShareFile::entriesOf).orEmpty()
            // The paper's units are parsed at most once per serve, and only when some language
            // reaches this point.
            val translation = units ?: host.units(paper).also { units = it }

            // Units that failed for good under this model are not asked for again.
            val verdict = RemoteJobsLedger.stamp(host.modelId(), 6)
            val pending = RemoteJobsRules.wantedKeys(wants, existing, translation, keyOf) -
                ledger.failed(paper.attachmentKey, code, verdict)
            if (pending.isEmpty()) continue

            Log.i(TAG, "doc ${paper.attachmentKey} [$code]: ${pending.size} units wanted")
            // A glossary already in the fetched share is reused. Only when there is none is one
            // generated from the paper.
            val glossary = snapshot.merged?.let { TranslationShareFile.glossaryOf(it) }
                ?: glossaryFor(translation, target)
            // The limit is what is left of this paper's budget. For example, a budget of 200 with
            // 150 already served allows 50.
            val outcome = translateWanted(translation, pending, target, glossary, budget - served)
            if (outcome.limited) limited = true
            // Failures are noted even when nothing was translated, so those units are subtracted
            // from pending next time.
            ledger.noteFailed(paper.attachmentKey, code, verdict, outcome.failed)
            if (outcome.reasons.isNotEmpty()) {
                Log.w(
                    TAG,
                    "doc ${paper.attachmentKey} [$code]: ${outcome.entries.size} translated, " +
                        "not: ${outcome.reasons}",
                )
            }
            if (outcome.entries.isEmpty()) continue

            // Account and consent are read again right before pushing.
            if (host.account() != account || host.consent(account) != true) {
                Log.i(TAG, "doc ${paper.attachmentKey} [$code]: saving was turned off; nothing pushed")
                return PaperOutcome(served, false)
            }

            // Merge into the share fetched this round and push against the items it came from.
            val at = TranslationShareFile.timestamp(now())
            // The same timestamp is used for the share and for every entry in it. The PDF's SHA-1
            // ties the share to this exact file content.
            val ours = TranslationShareFile.share(
                paper.attachmentKey,
                PdfContentHash.sha1(paper.pdf),
                code,
                at,
                outcome.entries.mapValues { (_, done) ->
                    TranslationShareAdoption.SharedEntry(done.text, done.model, done.pipeline, at)
                },
                glossary,
            )
            // Our share is merged into the fetched one. With nothing fetched, merge runs with ours
            // on both sides. A null from merge falls back to ours unmerged.
            val merged = snapshot.merged?.let { merge(it, ours) ?: ours } ?: merge(ours, ours) ?: ours
            // The push targets the items the snapshot came from.
            transport.pushShare(merged, snapshot.items)
            host.noteSaved()
            served += outcome.entries.size
            HostPrefs.lastRequestServedAt = now()
            Log.i(TAG, "doc ${paper.attachmentKey} [$code]: pushed ${outcome.entries.size} translations")
        }
        // limited is true when translateWanted stopped at its limit for any language, so the sweep
        // stamps the paper as having work left.
        return PaperOutcome(served, limited)
    }

    private data class PaperOutcome(
        /** Translations pushed. */
        val served: Int,
        /** The paper has work left. */
        val unfinished: Boolean,
    )

    /** Asks the engine for a glossary from the start of the paper; null when there is none. */
    private fun glossaryFor(units: List<ReadingTranslationUnit>, language: TranslationTargetLanguage): String? {
        /**
         * The glossary source is the unit texts joined by newlines and cut to the first 2,500
         * characters. A blank source returns null without calling the engine.
         */
        val source = units.joinToString("\n") { it.text }.take(OVERVIEW_CHARACTERS)
        if (source.isBlank()) return null
        val request = JSONObject()
            .put("op", "glossary")
            .put("sourceText", source)
            .put("targetLanguage", language.english)
        val reply = plugin.call(request, TranslatePlugin.Priority.REMOTE)
        if (reply.has("error")) {
            Log.w(TAG, "glossary [${language.code}]: ${reply.optString("error")}")
            return null
        }
        /**
         * A blank text reply is treated the same as no glossary.
         */
        return reply.optString("text").takeIf(String::isNotBlank)
    }

    /**
     * Translates the units whose keys are in [wanted], in order, stopping once
     * [limit] translations are done.
     */
    internal suspend fun translateWanted(
        units: List<ReadingTranslationUnit>,
        wanted: Set<String>,
        language: TranslationTargetLanguage,
        glossary: String?,
        limit: Int,
    ): Outcome {
        // Both maps keep insertion order, so entries follow the paper's unit order.
        val entries = LinkedHashMap<String, UnitResult.Done>()
        val failed = LinkedHashSet<String>()
        val reasons = LinkedHashMap<String, Int>()
        var limited = false
        for (unit in units) {
            currentCoroutineContext().ensureActive()
            val key = keyOf(unit.text)
            // Units with the same text share a key, so each key is translated at most once per
            // run.
            if (key !in wanted || key in entries || key in failed) continue
            // The limit is only hit when another wanted unit remains. With a limit of 3 and
            // exactly three wanted units, the loop ends with limited still false.
            if (entries.size >= limit) {
                limited = true
                break
            }
            when (val result = translateUnit(unit, language, glossary)) {
                is UnitResult.Done -> entries[key] = result
                is UnitResult.Failed -> {
                    reasons[result.reason] = (reasons[result.reason] ?: 0) + 1
                    // An unsettled failure ends this run; the units are tried again later.
                    if (!result.settled) break
                    failed += key
                }
            }
        }
        return Outcome(entries, failed, reasons, limited)
    }

    /** One unit in, one answer out. */
    internal fun translateUnit(
        unit: ReadingTranslationUnit,
        language: TranslationTargetLanguage,
        glossary: String?,
    ): UnitResult {
        val request = TranslationUnitRun.Request.of(unit, language, glossary)
        // No answer from the engine is a failure that may pass.
        val result = plugin.runUnit(request, TranslatePlugin.Priority.REMOTE)
            ?: return UnitResult.Failed("error", settled = false)
        val rejection = result.rejection
        // The checks run in order: stoppedBy first, then empty text, then rejection. A cut result
        // with text is still a failure.
        return when {
            result.stoppedBy != null -> UnitResult.Failed("cut", settled = true)
            result.text.isEmpty() -> UnitResult.Failed("empty", settled = true)
            rejection != null ->
                UnitResult.Failed(RemoteJobsRules.rejectionWord(rejection), settled = true)
            else -> UnitResult.Done(result.text, host.modelId(), 6)
        }
    }

    companion object {
        const val TAG = "BradaniaTranslate"

        /** How long a full storage keeps the jobs parked: one hour. */
        internal const val STORAGE_FULL_REST_MS = 3_600_000L

        /** Only personal-library entries with plain alphanumeric file ids are served. */
        fun servable(entry: SyncCatalog.Entry): Boolean =
            entry.groupId == null &&
                entry.fileId.isNotBlank() &&
                entry.documentId.isNotBlank() &&
                !entry.fileId.any { it == ':' } &&
                !entry.documentId.any { it == ':' } &&
                entry.fileId.all { it.isLetterOrDigit() }

        /**
         * Ten minutes between the end of one sweep and the start of the next.
         */
        private const val SWEEP_EVERY_MS = 10 * 60_000L

        /** How much of the paper's text the glossary is made from. */
        private const val OVERVIEW_CHARACTERS = 2_500
    }

    private object LiveHost : Host {
        /**
         * One client set is shared by every transport LiveHost builds.
         */
        private val clients = ZoteroShareClients()

        override fun account(): String? = AccountStore.activeId
        override fun consent(account: String): Boolean? = TranslationShareConsent.of(account)
        override fun modelReady(): Boolean = TranslationModelStore.ready()
        override fun tier(): TranslationTier = TranslationTiers.current
        override fun onBattery(): Boolean = PowerSource.current() == TranslationPrefetch.Power.BATTERY
        override fun modelId(): String = TranslationModelStore.activeModel().id
        override fun catalog(account: String): List<SyncCatalog.Entry> =
            SyncCatalog(DesktopPlatform.context, account).entries()

        /**
         * The PDF is expected at the file id plus ".pdf" in the account's files directory.
         */
        override fun pdf(account: String, fileId: String): File =
            File(AccountStore.filesDir(DesktopPlatform.context, account), "$fileId.pdf")

        override fun transport(account: String, paper: Paper, language: String): ZoteroTranslationTransport =
            ZoteroTranslationTransport(
                clients.of(account),
                paper.attachmentKey,
                paper.parentItemKey,
                language,
            )

        override suspend fun units(paper: Paper): List<ReadingTranslationUnit> {
            // Opened with the session's saved password for this PDF. The finally block closes it
            // on every path, including the early empty return.
            val document = PdfiumEngine.open(paper.pdf, PaperSessions.passwordFor(paper.pdf))
            return try {
                val ast = ReadingAstCache.astJson(
                    document, paper.attachmentKey, paper.pdf,
                    File(DesktopPlatform.context.cacheDir, "reading"),
                ) ?: return emptyList() // no readable structure, nothing to translate
                // The reading AST is prepared by the core, decoded as UTF-8 and parsed. Only the
                // first component, the items, is used to build units.
                val (items) = ReadingEnvelope.parse(String(CoreCompat.readingPrepare(ast), Charsets.UTF_8))
                ReadingTranslationUnits.units(items)
            } finally {
                document.close()
            }
        }

        /**
         * Only the letters and digits of the account id go into the file name.
         */
        override fun ledgerFile(account: String): File = File(
            DesktopPlatform.dataDir,
            "plugin/remote-jobs-${account.filter(Char::isLetterOrDigit)}.json",
        )

        override fun storageFullSince(): Long? = TranslationShareConsent.storageFullSince
        override fun noteStorageFull() = TranslationShareConsent.noteStorageFull()
        override fun noteSaved() = TranslationShareConsent.noteSaved()
    }
}
