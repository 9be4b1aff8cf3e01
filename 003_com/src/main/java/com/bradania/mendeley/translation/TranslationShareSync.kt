package com.bradania.mendeley.translation

import android.content.Context
import android.util.Log
import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.sync.SyncCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Shares finished paragraph translations of a paper through the library,
 * and asks for the units that are still missing.
 */
object TranslationShareSync {

    const val TAG = "BradaniaTranslate"

    /** Minimum time between two fetches of the same document/language share. */
    const val REFETCH_MS = 10 * 60_000L

    val targetLanguage: String
        get() = TranslationTarget.current.code

    /** The paper's document id and the hash of its file. */
    data class PaperIdentity(
        val documentId: String,
        val contentSha1: String,
    )

    interface Transport {
        suspend fun fetchShare(): MendeleyTranslationTransport.RemoteShare

        /** [existing] are the files already stored for the share. */
        suspend fun pushShare(file: ByteArray, existing: List<MendeleyClient.RemoteFile>)

        /** [requests] null means there is nothing to ask for; [wants] is the number of requested units. */
        suspend fun pushRequests(
          deviceTag: String,
          requests: ByteArray?,
          wants: Int,
        )

        companion object {
            fun mendeley(
              client: MendeleyClient,
              documentId: String,
              language: String,
            ): Transport {
                val road = MendeleyTranslationTransport(client, documentId, language)
                return object : Transport {
                    override suspend fun fetchShare(): MendeleyTranslationTransport.RemoteShare = road.fetchShare()

                    override suspend fun pushShare(file: ByteArray, existing: List<MendeleyClient.RemoteFile>) {
                        road.pushShare(file, existing)
                    }

                    override suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: Int) {
                        road.pushRequests(deviceTag, requests, wants)
                    }
                }
            }
        }
    }

    /**
     * What a closing reading session hands over to the share.
     *
     * @property finished finished translations by unit id
     * @property cut ids of units that are not given back
     * @property origins origin of each unit's translation, by unit id
     */
    data class Parting(
        val units: List<ReadingTranslationUnit>,
        val finished: Map<String, String>,
        val cut: Set<String>,
        val origins: Map<String, TranslationShareAdoption.Origin>,
        val glossary: String?,
        val language: String,
        val modelID: String,
        val at: String,
    )

    /**
     * Files every finished, uncut unit of the parting under the content key of
     * its text and merges the result with the fetched share.
     *
     * @param fetched the current share file, or null if there is none
     */
    fun givenBack(
        parting: Parting,
        fetched: ByteArray?,
        identity: PaperIdentity,
        keyOf: (String) -> String,
        merge: (ByteArray, ByteArray) -> ByteArray?,
    ): GivenBack {
        val existing = fetched?.let(TranslationShareFile::entriesOf).orEmpty()
        val gift = linkedMapOf<String, TranslationShareAdoption.SharedEntry>()
        parting.units.forEach {
            // Units without a finished translation are skipped, as are cut units and those for
            // which entryToPush returns null.
            val text = parting.finished[it.id] ?: return@forEach
            if (it.id in parting.cut) return@forEach
            // Entries are keyed by the content of the unit's text, not its id, so the same
            // paragraph matches across copies and sessions.
            val key = keyOf(it.text)
            val entry =
                TranslationShareAdoption.entryToPush(
                    text = text,
                    existing = existing[key],
                    origin = parting.origins[it.id],
                    modelID = parting.modelID,
                    at = parting.at,
                ) ?: return@forEach
            gift[key] = entry
        }
        // An existing shared glossary is kept in preference to the session's own.
        val glossaryText = fetched?.let(TranslationShareFile::glossaryOf)
        val ours =
            if (gift.isEmpty()) {
                null
            } else {
                TranslationShareFile.share(
                    documentId = identity.documentId,
                    contentSha1 = identity.contentSha1,
                    targetLanguage = parting.language,
                    updatedAt = parting.at,
                    entries = gift.toSortedMap(),
                    glossary = glossaryText ?: parting.glossary,
                )
            }
        val combined =
            when {
                // A failed merge keeps the fetched file, so remote entries are never dropped; the
                // gift is then lost for this close.
                fetched != null && ours != null -> merge(fetched, ours) ?: fetched
                fetched != null -> fetched
                // Our file is merged with itself so it goes through the same normalising path as a
                // real merge; if that fails the raw file is used.
                ours != null -> merge(ours, ours) ?: ours
                else -> null
            }
        /**
         * Pushing is skipped when the merge brought no new entry and no new glossary, e.g. when
         * every given entry was already in the share unchanged.
         */
        val changed =
            combined != null &&
                (
                    fetched == null ||
                        TranslationShareFile.entriesOf(combined) != existing ||
                        TranslationShareFile.glossaryOf(combined) != glossaryText
                )
        return GivenBack(gift, combined, changed)
    }

    /** Result of [givenBack]: the given entries, the file to push and whether it differs from the fetched one. */
    class GivenBack(
        val entries: Map<String, TranslationShareAdoption.SharedEntry>,
        val combined: ByteArray?,
        val changed: Boolean,
    )

    /**
     * Fetches the share when a paper opens and gives back (and asks) when it closes.
     *
     * @param transport the transport for a document and language, or null if there is none
     * @param savesToLibrary asked anew before every step
     * @param requestsTheRest whether missing units are requested after the push
     */
    class Exchange(
        private val transport: (
          documentId: String,
          language: String,
        ) -> Transport?,
        private val savesToLibrary: () -> Boolean,
        private val requestsTheRest: Boolean,
        private val deviceTag: () -> String = { "" },
        private val keyOf: (String) -> String = BradaniaCore::shareKey,
        private val merge: (ByteArray, ByteArray) -> ByteArray? = BradaniaCore::mergeShare,
        private val now: () -> Long = System::currentTimeMillis,
        private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        private val ring: (Doorbell.Ring) -> Boolean = { r ->
            Doorbell.ringIfAllowed(r)
        },
    ) {
        private val lock = Any()

        /** Running close job for one slot; [next] holds only the latest waiting work. */
        private class Closing(
          val job: Job,
          var next: CloseWork?,
        )

        private class CloseWork(
          val identity: PaperIdentity,
          val parting: Parting,
          val transport: Transport,
        )

        private data class Bound(
          val contentSha1: String?,
          val language: String,
        )

        private fun boundOf(session: ReadingTranslationSession): Bound {
            val binding = session.binding
            return Bound(binding?.contentSha1, session.target.code)
        }

        /** Time of the last fetch per slot. */
        private val fetchedAt = HashMap<String, Long>()

        /** Slots with a fetch under way. */
        private val inFlight = HashSet<String>()

        private val closing = HashMap<String, Closing>()

        /** The wants last pushed per slot. */
        private val pushedWants = HashMap<String, List<String>>()

        /** A paper was opened: fetch its share, at most once per [REFETCH_MS] per slot. */
        internal fun opened(
          identity: PaperIdentity,
          state: ReadingTranslationState,
          session: ReadingTranslationSession,
          documentKey: String,
        ): Job? {
            // A session bound to another copy of the document is left alone.
            val bound = boundOf(session)
            // A session bound to another file hash is left alone; an unbound session is accepted.
            if (bound.contentSha1 != null && bound.contentSha1 != identity.contentSha1) {
                return null
            }
            val road = transport(identity.documentId, bound.language) ?: return null
            val slot = slot(identity.documentId, bound.language)
            synchronized(lock) {
                (fetchedAt[slot])?.let { if (now() - it < REFETCH_MS) return null }
                // A second open of the same slot while its fetch runs is dropped.
                if (!inFlight.add(slot)) return null
                fetchedAt[slot] = now()
            }
            return scope.launch {
                try {
                    val share = road.fetchShare()
                    // If the session changed file or language while fetching, the result no longer
                    // fits it and is not adopted.
                    if (boundOf(session) != bound) return@launch
                    // A library with no merged file leaves the reader untouched.
                    val file = share.merged ?: return@launch
                    val entries = TranslationShareAdoption.adoptable(TranslationShareFile.entriesOf(file), state.units, keyOf)
                    state.adoptShared(
                        entries.mapValues { it.value.text },
                        entries.mapValues { (_, e) -> TranslationShareAdoption.Origin(e.model, e.pipeline, e.at) },
                    )
                    session.adoptSharedGlossary(TranslationShareFile.glossaryOf(file), documentKey)
                } finally {
                    // Cleared in finally so a failing fetch never leaves the slot marked as under
                    // way.
                    synchronized(lock) { inFlight.remove(slot) }
                }
            }
        }

        /**
         * A paper was closed: give back its translations. While a close for the
         * same slot runs, the new work waits as its successor and the running job
         * is returned.
         */
        internal fun closed(
          identity: PaperIdentity,
          state: ReadingTranslationState,
          session: ReadingTranslationSession,
          modelID: String,
          readerLanguage: String,
        ): Job? {
            // All checks run before the state is snapshotted, so nothing is captured when it would
            // not be shared.
            if (!savesToLibrary()) return null
            val language = session.target.code
            // Only translations in the reader's current language are given back.
            if (language != readerLanguage) return null
            val bound = session.binding?.contentSha1
            if (bound != null && bound != identity.contentSha1) return null
            val units = state.units
            if (units.isEmpty()) return null
            val road = transport(identity.documentId, language) ?: return null
            val parting =
                Parting(
                    units = units,
                    finished = state.snapshotForShare(),
                    cut = state.cutForShare(),
                    origins = state.originsForShare(),
                    glossary = session.glossaryForShare(),
                    language = language,
                    modelID = modelID,
                    at = TranslationShareFile.timestamp(now()),
                )
            val work = CloseWork(identity, parting, road)
            val slot = slot(identity.documentId, language)
            synchronized(lock) {
                val open = closing[slot]
                // Only one close job runs per slot; later closes for the same slot are queued
                // behind it instead of starting a second job, so two pushes of one share never
                // overlap.
                if (open == null) {
                    val fresh =
                        scope.launch(start = CoroutineStart.LAZY) {
                            var current: CloseWork? = work
                            try {
                                while (current != null) {
                                    close(current, slot)
                                    current =
                                        synchronized(lock) {
                                            val entry = closing[slot]
                                            val queued = entry?.next
                                            if (queued == null) closing.remove(slot) else entry.next = null
                                            queued
                                        }
                                }
                            } finally {
                                // A failing close frees the slot so later closes start a new job.
                                synchronized(lock) {
                                    if (closing[slot]?.job === coroutineContext[Job]) closing.remove(slot)
                                }
                            }
                        }
                    closing[slot] = Closing(fresh, null)
                    fresh.start()
                    return fresh
                }
                // A waiting work is replaced, not queued: of several closes made while one runs,
                // only the latest is given back after it.
                open.next = work
                return open.job
            }
        }

        private fun slot(
          documentId: String,
          language: String,
        ) = "$documentId|$language"

        private suspend fun close(
          work: CloseWork,
          slot: String,
        ) {
            val identity = work.identity
            val parting = work.parting
            val road = work.transport
            // Saving can be turned off while the work waits or runs, so it is asked again before
            // each network step.
            if (!stillSaves("its fetch")) return
            val share = road.fetchShare()
            if (!stillSaves("the share")) return
            // The share is fetched again here rather than using the one from opening, so the merge
            // is against what is stored now.
            val givenBack = givenBack(parting, share.merged, identity, keyOf, merge)
            val combined = givenBack.combined
            if (givenBack.changed && combined != null) {
                road.pushShare(combined, share.files)
            }
            if (!requestsTheRest) {
                Log.i(TAG, "share close: pushed=${givenBack.changed} " + "gave=${givenBack.entries.size}")
                return
            }
            val wants =
                TranslationShareAdoption.wants(
                    byKey = share.merged?.let(TranslationShareFile::entriesOf).orEmpty(),
                    units = parting.units,
                    finished = parting.finished,
                    pushedKeys = givenBack.entries.keys,
                    keyOf = keyOf,
                )
            // The same wants as last pushed for this slot are not sent again; pushedWants is kept
            // in memory only, so after a restart they are sent once more.
            if (pushedWants[slot] == wants) return
            if (!stillSaves("the requests")) return
            val requests =
                if (wants.isEmpty()) {
                    null
                } else {
                    TranslationShareFile.requests(
                        documentId = identity.documentId,
                        contentSha1 = identity.contentSha1,
                        targetLanguage = parting.language,
                        requestedAt = parting.at,
                        wants = wants,
                    )
                }
            road.pushRequests(deviceTag(), requests, wants.size)
            pushedWants[slot] = wants
            // The doorbell rings only after requests were pushed and only if there is something
            // wanted; ring itself may still refuse.
            if (wants.isNotEmpty() &&
                stillSaves("the doorbell") &&
                ring(Doorbell.Ring(identity.documentId, parting.language, wants.size))
            ) {
                Log.i(TAG, "doorbell: rang for ${wants.size} units")
            }
            Log.i(TAG, "share close: pushed=${givenBack.changed} " + "gave=${givenBack.entries.size} wants=${wants.size}")
        }

        private fun stillSaves(next: String): Boolean {
            if (savesToLibrary()) {
                return true
            }
            Log.i(TAG, "share close stopped before $next: saving was turned off")
            return false
        }
    }

    /**
     * Volatile because it is read from the Exchange's IO threads and may be set from elsewhere.
     */
    @Volatile
    var androidSavesToLibrary: () -> Boolean = { true }

    private var androidExchange: Exchange? = null

    /**
     * The paper's identity; null unless translation runs on device and the file
     * is a personal-library paper with a document id and a hash.
     */
    fun identity(
        context: Context,
        fileId: String,
    ): PaperIdentity? {
        if (TranslationTarget.route != TranslationTarget.Route.ON_DEVICE) return null
        val entry =
            runCatching { SyncCatalog(context).entries().firstOrNull { it.fileId == fileId } }
                .getOrNull()
                ?: return null
        // Papers in a group library are not shared.
        if (entry.groupId != null) return null
        if (entry.documentId.isBlank() || entry.filehash.isBlank()) return null
        return PaperIdentity(entry.documentId, entry.filehash)
    }

    private fun deviceTag(context: Context): String {
        // Only letters and digits are kept and at most 12 are used, lowercased, e.g. "AB-12:cd-34"
        // becomes "ab12cd34".
        val clean = TranslationHostProtocol.deviceId(context).filter { it.isLetterOrDigit() }
        return clean.take(12).lowercase()
    }

    private fun android(context: Context): Exchange {
        // One Exchange per process, so its per-slot state is shared by all callers; the
        // application context is used so no activity is held.
        synchronized(this) {
            return androidExchange
                ?: run {
                    val app = context.applicationContext ?: context
                    Exchange(
                        transport = { documentId, language ->
                            Transport.mendeley(MendeleyClient(app, AccountStore.activeId), documentId, language)
                        },
                        savesToLibrary = { androidSavesToLibrary() },
                        requestsTheRest = true,
                        deviceTag = { deviceTag(app) },
                    ).also { androidExchange = it }
                }
        }
    }

    internal fun paperOpened(
        context: Context,
        identity: PaperIdentity,
        state: ReadingTranslationState,
        session: ReadingTranslationSession,
        documentKey: String,
        @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    ) {
        android(context).opened(identity, state, session, documentKey)
    }

    internal fun paperClosed(
        context: Context,
        identity: PaperIdentity,
        state: ReadingTranslationState,
        session: ReadingTranslationSession,
        modelID: String,
        @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    ) {
        android(context).closed(identity, state, session, modelID, targetLanguage)
    }
}
