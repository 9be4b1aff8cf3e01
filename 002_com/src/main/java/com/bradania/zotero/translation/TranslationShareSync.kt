package com.bradania.zotero.translation

import android.content.Context
import android.util.Log
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroQuotaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.bradania.mendeley.translation.TranslationShareFile
import com.bradania.mendeley.translation.Doorbell
import com.bradania.mendeley.translation.TranslationHostProtocol
import com.bradania.mendeley.translation.TranslationShareAdoption

/**
 * Shares the paragraph translations of an open paper through its Zotero library:
 * `opened` draws what the library already holds, `closed` gives back what came out of
 * the reader and asks for the rest.
 */
object TranslationShareSync {
  const val TAG = "BradaniaTranslate"

  /** How long a fetched share is trusted before the next opening fetches it again. */
  const val REFETCH_MS = 10 * 60 * 1000L

  val targetLanguage: String
    get() = TranslationTarget.current.code

  /**
   * Who the open paper is. [contentSha1] is `""` until it has been read off the cached
   * copy of the attachment.
   */
  data class PaperIdentity(
    val attachmentKey: String,
    /** The parent item; null for a standalone attachment. */
    val parentItemKey: String?,
    val contentSha1: String = "",
  )

  /** The library the exchange talks to. */
  interface Transport {
    /** What is in the library for this paper and language. */
    suspend fun fetchShare(): ZoteroTranslationTransport.RemoteShare

    /** Write [file] as the shared file; [existing] is who is already in it. */
    suspend fun pushShare(file: ByteArray, existing: List<ZoteroTranslationTransport.Candidate>)

    /** Write this device's [requests] file, asking for [wants]. */
    suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: List<String>)

    companion object {
      /** A transport backed by a Zotero child attachment. */
      fun zotero(road: ZoteroTranslationTransport): Transport = object : Transport {
        override suspend fun fetchShare() = road.fetchShare()

        override suspend fun pushShare(file: ByteArray, existing: List<ZoteroTranslationTransport.Candidate>) =
          road.pushShare(file, existing)

        override suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: List<String>) =
          road.pushRequests(deviceTag, requests, wants)
      }

      fun zotero(client: ZoteroClient, identity: PaperIdentity, language: String): Transport =
        zotero(ZoteroTranslationTransport(client, identity.attachmentKey, identity.parentItemKey, language))
    }
  }

  /**
   * The reader as it was when the paper closed: its units, what it had translated, what
   * was cut, where each unit came from, the glossary, the language, the model and the time.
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

  /** What the closing gave: the entries to give, and the file as it now stands. */
  class GivenBack(
    val entries: Map<String, TranslationShareAdoption.SharedEntry>,
    /** The whole combined file: our entries merged onto what was already there. */
    val combined: ByteArray?,
    /** Whether [combined] differs from what was fetched, i.e. whether there is anything to write. */
    val changed: Boolean,
  )

  /** What coming out of the reader gives back, merged onto what was [fetched]. */
  fun givenBack(
    parting: Parting,
    fetched: ByteArray?,
    identity: PaperIdentity,
    keyOf: (String) -> String,
    merge: (ByteArray, ByteArray) -> ByteArray?,
  ): GivenBack {
    val existing = fetched?.let(TranslationShareFile::entriesOf).orEmpty()
    val entries = LinkedHashMap<String, TranslationShareAdoption.SharedEntry>()
    for (unit in parting.units) {
      // Only units with a finished translation that were not cut are given back.
      val now = parting.finished[unit.id] ?: continue
      if (unit.id in parting.cut) continue
      val key = keyOf(unit.text)
      // entryToPush returns null when this unit adds nothing over what the library holds, and such
      // units are left out.
      TranslationShareAdoption.entryToPush(
        text = now,
        existing = existing[key],
        origin = parting.origins[unit.id],
        modelID = parting.modelID,
        at = parting.at,
      )?.let { entries[key] = it }
    }

    // The shared glossary wins over this reader's own.
    val sharedGlossary = fetched?.let(TranslationShareFile::glossaryOf)
    /**
     * No file of ours is built when no entry is given, so the shared glossary alone never causes a
     * write.
     */
    val ours = if (entries.isEmpty()) null else TranslationShareFile.share(
      documentId = identity.attachmentKey,
      contentSha1 = identity.contentSha1,
      targetLanguage = parting.language,
      updatedAt = parting.at,
      entries = entries.toSortedMap(),
      glossary = sharedGlossary ?: parting.glossary,
    )

    val combined = when {
      // A failed merge keeps the fetched file as it was rather than dropping it.
      fetched != null && ours != null -> merge(fetched, ours) ?: fetched
      fetched != null -> fetched
      // With nothing fetched, our own file is still passed through merge so it is written in
      // merged form; if that fails the unmerged file is used.
      ours != null -> merge(ours, ours) ?: ours
      else -> null
    }
    /**
     * A write is needed when nothing was fetched, or when the merge changed the entries or the
     * glossary; a merge that only echoes the fetched entries writes nothing.
     */
    val changed = combined != null && (
      fetched == null
        || TranslationShareFile.entriesOf(combined) != existing
        || TranslationShareFile.glossaryOf(combined) != sharedGlossary
    )
    return GivenBack(entries, combined, changed)
  }

  /**
   * Who the paper behind [fileId] is. Null when nothing is being translated, no account
   * is active, or the file is not a synced paper of the personal library.
   */
  fun identity(context: Context, fileId: String): PaperIdentity? {
    if (TranslationTarget.translating == null) return null
    if (AccountStore.activeId == null) return null
    val entry = runCatching { SyncCatalog(context).entries().firstOrNull { it.fileId == fileId } }.getOrNull()
      ?: return null
    // Group libraries are never shared into.
    if (entry.groupId != null) return null
    if (entry.fileId.isBlank()) return null
    // A parent equal to the attachment itself, or blank, means a standalone attachment.
    val parent = entry.documentId.takeIf { it.isNotBlank() && it != entry.fileId }
    return PaperIdentity(attachmentKey = entry.fileId, parentItemKey = parent)
  }

  /** The SHA-1 of the cached copy of the attachment, or "" when it cannot be read. */
  suspend fun contentSha1(context: Context, identity: PaperIdentity): String {
    val app = context.applicationContext ?: context
    return runCatching {
      PdfContentHash.sha1(ZoteroClient(app, AccountStore.activeId).cachedFilePath(identity.attachmentKey))
    }.getOrDefault("")
  }

  /** The one exchange of the process, created on first use. */
  private var cachedExchange: Exchange? = null

  class Exchange(
    private val transport: (PaperIdentity, String) -> Transport?,
    private val savesToLibrary: () -> Boolean,
    private val requestsTheRest: Boolean,
    private val deviceTag: () -> String = { "" },
    private val keyOf: (String) -> String = { BradaniaCore.translationKey(it) },
    private val merge: (ByteArray, ByteArray) -> ByteArray? = { a, b -> BradaniaCore.translationShareMerge(a, b) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val ring: (Doorbell.Ring) -> Boolean = { Doorbell.ringIfAllowed(it) },
    /** Whether the library has already refused a write because its storage was full. */
    private val writesPaused: () -> Boolean = { false },
    private val storageFull: () -> Unit = {},
    /** Called after every write that went through. */
    private val saved: () -> Unit = {},
    private val contentSha1Of: suspend (PaperIdentity) -> String = { "" },
  ) {
    private val lock = Any()

    /** When each slot was last fetched; what [REFETCH_MS] is measured against. */
    private val fetchedAt = HashMap<String, Long>()

    /** Slots with a fetch on its way, so a second opening does not fetch too. */
    private val inFlight = HashSet<String>()

    /** The closing in progress for each slot, and the work queued behind it. */
    private val closing = HashMap<String, Closing>()

    /** The wants last pushed for each slot; recorded only after the write went through. */
    private val pushedRequests = HashMap<String, List<String>>()

    /** The closing in progress for a slot, and the latest closing waiting behind it. */
    private class Closing(val job: Job, var next: CloseWork?)

    /** Everything one closing carries: who, what, where. */
    private class CloseWork(val identity: PaperIdentity, val parting: Parting, val transport: Transport)

    /** The paper digest and language a session is bound to. */
    private data class Bound(val contentSha1: String?, val language: String)

    private fun boundOf(session: ReadingTranslationSession) =
      Bound(session.binding?.contentSha1, session.target.code)

    private fun slot(attachmentKey: String, language: String) = "$attachmentKey|$language"

    /** True when both the session's and the paper's digests are known and differ. */
    private fun mismatched(bound: Bound, identity: PaperIdentity) =
      bound.contentSha1 != null && identity.contentSha1.isNotEmpty() && bound.contentSha1 != identity.contentSha1

    /** A paper was opened: fetch its share, at most once per [REFETCH_MS] for each slot. */
    fun opened(identity: PaperIdentity, state: ReadingTranslationState, session: ReadingTranslationSession, documentKey: String): Job? {
      val bound = boundOf(session)
      // A session bound to another digest of the paper is not fed from this share; an unknown
      // digest on either side does not block.
      if (mismatched(bound, identity)) return null
      if (!session.sharesWork) return null
      val road = transport(identity, bound.language) ?: return null
      val slot = slot(identity.attachmentKey, bound.language)
      synchronized(lock) {
        val last = fetchedAt[slot]
        // A slot fetched less than REFETCH_MS ago is skipped; with REFETCH_MS at 600000, a
        // reopening 9 minutes later fetches nothing.
        if (last != null && now() - last < REFETCH_MS) return null
        // A fetch already under way for the slot also blocks this one.
        if (!inFlight.add(slot)) return null
        // Recorded before the fetch runs, so a failed fetch still counts and is not retried until
        // REFETCH_MS has passed.
        fetchedAt[slot] = now()
      }
      return scope.launch {
        try {
          runCatching {
            // A library with no merged file leaves the reader untouched.
            val file = road.fetchShare().merged ?: return@launch
            state.drawFromShare(file, session, bound.language, documentKey, keyOf)
          }.onFailure { Log.w(TAG, "share fetch failed: $it") }
        } finally {
          // Cleared in finally so a failed or cancelled fetch never leaves the slot blocked.
          synchronized(lock) { inFlight.remove(slot) }
        }
      }
    }

    /**
     * The paper was closed: give what came out of it and ask for the rest. One closing
     * runs per slot; a closing that comes while one is running waits behind it, and only
     * the latest one waits.
     */
    fun closed(identity: PaperIdentity, state: ReadingTranslationState, session: ReadingTranslationSession, modelID: String, readerLanguage: String): Job? {
      if (!savesToLibrary()) return null
      if (writesPaused()) {
        Log.i(TAG, "share close skipped: Zotero storage was full")
        return null
      }
      val language = session.target.code
      // The reader's language must match the session's, so a parting is never filed under the
      // wrong language slot.
      if (language != readerLanguage) return null
      if (mismatched(boundOf(session), identity)) return null
      if (!session.sharesWork) return null
      val units = state.units
      if (units.isEmpty()) return null
      val road = transport(identity, language) ?: return null
      val parting = Parting(units,
        finished = state.snapshotForShare(),
        cut = state.cutForShare(),
        origins = state.originsForShare(),
        glossary = session.glossaryForShare(),
        language = language,
        modelID = modelID,
        at = TranslationShareFile.timestamp(now()),
      )
      val work = CloseWork(identity, parting, road)
      val slot = slot(identity.attachmentKey, language)
      return synchronized(lock) {
        val underWay = closing[slot]
        if (underWay == null) {
          // Created lazily so the map entry exists before the body can run; otherwise a fast body
          // could finish, find no entry for the slot, and a later closing would start a second job
          // for the same slot.
          val job = scope.launch(start = CoroutineStart.LAZY) {
            var current: CloseWork? = work
            while (current != null) {
              val doing = current
              runCatching { close(doing, slot) }.onFailure { Log.w(TAG, "share close failed: $it") }
              // Checked under the lock so a closing queued while this work ran is picked up here;
              // only the latest queued work survives, since each new closing overwrites next.
              current = synchronized(lock) {
                val entry = closing[slot]
                val queued = entry?.next
                // The slot entry is dropped only when nothing waits, so the job that empties the
                // queue is the one that removes it.
                if (queued == null) closing.remove(slot) else entry.next = null
                queued
              }
            }
          }
          closing[slot] = Closing(job, null)
          // Started once it sits in the map, so a later closing always finds it there.
          job.start()
          job
        } else {
          // Replaces any earlier waiting closing: only the latest parting is carried, and the
          // caller gets the running job rather than a new one.
          underWay.next = work
          underWay.job
        }
      }
    }

    private suspend fun close(work: CloseWork, slot: String) {
      val parting = work.parting
      val road = work.transport

      // Consent and the storage-full pause are checked again before each network step, since
      // either can change while the closing waits.
      if (!stillSaves("its fetch")) return
      val share = road.fetchShare()
      if (!stillSaves("the share")) return
      // The digest is read only here, when there is something to carry.
      val identity = work.identity.let { if (it.contentSha1.isEmpty()) it.copy(contentSha1 = contentSha1Of(it)) else it }
      val given = givenBack(parting, share.merged, identity, keyOf, merge)
      val combined = given.combined
      if (given.changed && combined != null) {
        // A full library stops the closing here; the requests are then not written either.
        if (!pushed("the share") { road.pushShare(combined, share.items) }) return
      }
      if (!requestsTheRest) {
        Log.i(TAG, "share close: pushed=${given.changed} gave=${given.entries.size}")
        return
      }

      // Wants are measured against what the library held before this closing, with the keys just
      // given passed in so they are not asked for.
      val existing = share.merged?.let(TranslationShareFile::entriesOf).orEmpty()
      val wants = TranslationShareAdoption.wants(
        byKey = existing,
        units = parting.units,
        finished = parting.finished,
        pushedKeys = given.entries.keys,
        keyOf = keyOf,
      )
      // Skips the requests write when the same wants were already written for this slot in this
      // process.
      if (pushedRequests[slot] == wants) return
      if (!stillSaves("the requests")) return
      val requests = if (wants.isEmpty()) null else TranslationShareFile.requests(
        documentId = identity.attachmentKey,
        contentSha1 = identity.contentSha1,
        targetLanguage = parting.language,
        requestedAt = parting.at,
        wants = wants,
      )
      // An empty wants list is written with a null file, clearing this device's earlier requests.
      if (!pushed("the requests") { road.pushRequests(deviceTag(), requests, wants) }) return
      // Recorded only after the write went through, so a failed write is tried again on the next
      // closing.
      pushedRequests[slot] = wants

      // Rung only after the requests have been written.
      if (wants.isNotEmpty() && stillSaves("the doorbell")) {
        val rang = ring(
          Doorbell.Ring(
            documentId = identity.attachmentKey,
            language = parting.language,
            wants = wants.size,
          ),
        )
        if (rang) Log.i(TAG, "doorbell: rang for ${wants.size} units")
      }
      Log.i(TAG, "share close: pushed=${given.changed} gave=${given.entries.size} wants=${wants.size}")
    }

    /** False, with a log line, once saving has been turned off or writes are paused. */
    private fun stillSaves(next: String): Boolean {
      if (savesToLibrary() && !writesPaused()) return true
      Log.i(TAG, "share close stopped before $next: saving was turned off")
      return false
    }

    /** Runs a write; false when Zotero storage is full, after reporting it. */
    private suspend fun pushed(what: String, write: suspend () -> Unit): Boolean {
      try {
        write()
      } catch (e: ZoteroQuotaException) {
        Log.w(TAG, "share close: Zotero storage is full; $what not saved")
        storageFull()
        return false
      }
      saved()
      return true
    }
  }

  /**
   * At most 12 lowercase letters and digits of the device id.
   */
  private fun deviceTag(context: Context): String =
    TranslationHostProtocol.deviceId(context).filter { it.isLetterOrDigit() }.take(12).lowercase()

  private fun zoteroClient(app: Context) = ZoteroClient(app, AccountStore.activeId)

  /** The Zotero transport, or null when no account is active. */
  private fun transportFor(app: Context, identity: PaperIdentity, language: String): Transport? =
    if (AccountStore.activeId == null) null else Transport.zotero(zoteroClient(app), identity, language)

  /**
   * Synchronised on the object so two first callers cannot build two exchanges.
   */
  private fun android(context: Context): Exchange = synchronized(this) {
    cachedExchange ?: run {
      val app = context.applicationContext ?: context
      Exchange(
        transport = { identity, language -> transportFor(app, identity, language) },
        savesToLibrary = { AppPrefs.translationShareUploadConsent == true },
        requestsTheRest = true,
        deviceTag = { deviceTag(app) },
        contentSha1Of = { identity ->
          runCatching { PdfContentHash.sha1(zoteroClient(app).cachedFilePath(identity.attachmentKey)) }.getOrDefault("")
        },
      ).also { cachedExchange = it }
    }
  }

  /**
   * The scope argument is not used; work runs on the exchange's own scope.
   */
  fun paperOpened(context: Context, identity: PaperIdentity, state: ReadingTranslationState, session: ReadingTranslationSession, documentKey: String, scope: CoroutineScope) {
    android(context).opened(identity, state, session, documentKey)
  }

  fun paperClosed(context: Context, identity: PaperIdentity, state: ReadingTranslationState, session: ReadingTranslationSession, modelID: String, scope: CoroutineScope) {
    android(context).closed(identity, state, session, modelID, targetLanguage)
  }
}
