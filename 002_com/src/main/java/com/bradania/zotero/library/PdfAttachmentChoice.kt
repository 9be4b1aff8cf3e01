package com.bradania.zotero.library

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Which of a paper's PDF attachments (Zotero allows several per parent) the
 * user chose to open.
 *
 * Two kinds of state:
 *
 *  - the **choice** (paper -> attachment key) is persisted per account in
 *    [Store].
 *  - the **option set** (which attachments a paper has) is derivable, so it
 *    is *not* persisted: it is refetched on demand and cached in memory only.
 */
object PdfAttachmentChoice {

    /**
     * Base name of the per-account preferences file that Store builds from it.
     */
    const val PREFS = "pdf_attachment_choice"

    // Scope and parent key -> the options last seen for it, and when they
    // were asked for. Keyed per user and group: two scopes can each hold a
    // paper under the same key.
    private val cache = ConcurrentHashMap<String, Known>()

    // Scope and parent keys with a request in flight, so [askIfStale] does
    // not stack a second request for the same paper.
    private val asking: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Bumped when the cache changes, so a composable reading [current] can ask
    // Compose to read the map too. A ConcurrentHashMap is invisible to
    // snapshot state.
    var revision: Int by singletonIntStateOf(0)
        private set

    /**
     * How long a fetched option set is trusted before [askIfStale] asks again.
     *
     * Age is measured from *when the fetch was sent*, not when it returned.
     */
    const val STALE_AFTER_MILLIS: Long = 30_000L

    /**
     * The PDF children of a paper, as [ZoteroClient.pdfAttachments] picks
     * them. Stateless: callers hold the result themselves.
     */
    fun options(children: List<ZoteroClient.ItemResponse>): List<Option> =
        ZoteroClient.pdfAttachments(children)
            .map { Option(it.key, titleOf(it), it) }

    internal fun titleOf(attachment: ZoteroClient.ItemResponse): String =
        attachment.data.optString("title").trim().ifEmpty { null }
            ?: attachment.filename
            ?: ZoteroClient.linkedFileName(attachment.path)
            ?: attachment.key

    /**
     * The entry appears once there is a genuine choice to make. A paper with a
     * single PDF should read exactly as it always has - no new chrome for the
     * common case.
     */
    fun entryShown(options: List<Option>?): Boolean = options != null && options.size >= 2

    /**
     * May this paper open a PDF other than its front document?
     *
     * False without a file, and for a standalone PDF: its item key *is* its
     * file key, so another variant cannot exist.
     */
    fun canHaveOthers(doc: ZoteroClient.RemoteDocument): Boolean =
        doc.fileId != null && !doc.isStandalonePdf

    /** The same question from bare ids: a paper whose file is not the item itself. */
    fun canHaveOthers(documentId: String?, fileId: String?): Boolean =
        documentId != null && fileId != null && documentId != fileId

    /**
     * The document [doc] becomes when opened with [attachment] instead: the
     * same paper, only a different file.
     */
    fun alternate(
        doc: ZoteroClient.RemoteDocument,
        attachment: ZoteroClient.ItemResponse,
    ): ZoteroClient.RemoteDocument = doc.copy(
        fileId = attachment.key,
        filehash = attachment.md5,
        fileName = attachment.filename,
        linkMode = attachment.linkMode,
        linkedPath = attachment.path.takeIf { attachment.isLinkedPdf },
        fileMtime = attachment.mtime,
        inZfs = attachment.hasEnclosure,
    )

    /**
     * What [doc] should open, given a remembered choice and what attachments
     * the paper actually has.
     *
     * [Resolved.forget] is true when the options are known and the remembered
     * attachment is not among them. `null` options means this had nothing to
     * go on, so the choice is kept and [doc] is returned.
     */
    fun resolved(
        doc: ZoteroClient.RemoteDocument,
        remembered: String?,
        options: List<Option>?,
    ): Resolved {
        // A remembered key equal to the current file, or no options to check against, keeps doc
        // unchanged and never forgets the choice.
        if (remembered == null || remembered == doc.fileId || options == null) return Resolved(doc)
        // Options are known but lack the remembered key, so that attachment no longer exists and
        // the caller may drop the choice.
        val option = options.firstOrNull { it.key == remembered } ?: return Resolved(doc, forget = true)
        return Resolved(alternate(doc, option.attachment))
    }

    /**
     * A variant read out of the catalogue instead of fetched from Zotero, or
     * null when there is no entry, its file is not on the device ([cached]),
     * or the entry belongs to another paper.
     */
    fun offlineAlternate(
        doc: ZoteroClient.RemoteDocument,
        entry: SyncCatalog.Entry?,
        cached: Boolean,
    ): ZoteroClient.RemoteDocument? {
        if (entry == null || !cached) return null
        // A catalogue entry filed under another paper must not be grafted onto this one.
        if (entry.documentId != doc.id) return null
        val linked = entry.source == FileSource.LINKED
        return doc.copy(
            fileId = entry.fileId,
            filehash = entry.filehash.ifEmpty { null },
            fileName = null,
            linkMode = if (linked) "linked_file" else null,
            linkedPath = entry.linkedPath.takeIf { linked },
            fileMtime = entry.mtime,
            inZfs = null,
        )
    }

    fun opensWith(
        doc: ZoteroClient.RemoteDocument,
        remembered: String?,
        options: List<Option>?,
        entry: SyncCatalog.Entry?,
    ): ZoteroClient.RemoteDocument {
        // The same shortcut as resolved, so no catalogue lookup happens when the choice is the
        // front file.
        if (remembered == null || remembered == doc.fileId) return doc
        if (options != null) return resolved(doc, remembered, options).doc
        // Without a listing, build the choice from its catalogue entry.
        return offlineAlternate(doc, entry, cached = true) ?: doc
    }

    /** The durable choice for this client's account. */
    internal fun store(context: Context, client: ZoteroClient): Store =
        Store(context, client.userId)

    /** Persist the choice behind a preview and record how it was made. */
    fun chosen(
        context: Context,
        client: ZoteroClient,
        documentId: String,
        attachmentKey: String,
        via: Analytics.Via,
        surface: Analytics.Surface,
    ) {
        store(context, client).set(documentId, attachmentKey)
        Analytics.featureUsed(Analytics.Feature.PDF_SWITCH, via, surface)
    }

    /** What we know. Null means we have never asked, not that there is one PDF. */
    fun cached(client: ZoteroClient, groupId: String?, documentId: String): List<Option>? =
        cached(client.userId, groupId, documentId)

    fun cached(userId: String, groupId: String?, documentId: String): List<Option>? =
        cache[cacheKey(userId, groupId, documentId)]?.options

    /**
     * What to display: the cache, read registered against the mutable
     * [revision] so recomposition tracks it.
     */
    fun current(userId: String, groupId: String?, documentId: String): List<Option>? {
        // Reading the state property here is what subscribes the caller. The value itself is not
        // used.
        revision // register against the snapshot so this recomposes on change
        return cached(userId, groupId, documentId)
    }

    /**
     * Is what we know about this paper stale as of [nowMillis]?
     *
     * True when *never asked*, when the last ask is [STALE_AFTER_MILLIS] old
     * or more, or when [nowMillis] predates the ask.
     */
    fun isStale(userId: String, groupId: String?, documentId: String, nowMillis: Long): Boolean {
        val known = cache[cacheKey(userId, groupId, documentId)] ?: return true
        // The difference lands outside 0 until STALE_AFTER_MILLIS when the entry is 30 000 ms old
        // or more, or when nowMillis is earlier than the ask (negative). Asked at 1 000, checked
        // at 30 999: fresh; at 31 000 or at 500: stale.
        return nowMillis - known.asOfMillis !in 0 until STALE_AFTER_MILLIS
    }

    /** The options for a paper, fetching on a cache miss. */
    suspend fun load(
        client: ZoteroClient,
        groupId: String?,
        documentId: String,
    ): List<Option> = cached(client, groupId, documentId) ?: ask(client, groupId, documentId, System.currentTimeMillis())

    /**
     * Re-ask about a paper only when what we know is stale - see
     * [STALE_AFTER_MILLIS].
     *
     * An in-flight request is coalesced rather than stacked. A failed ask is
     * dropped and leaves the cache as it was, so a later call retries.
     */
    suspend fun askIfStale(
        client: ZoteroClient,
        groupId: String?,
        documentId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        if (!isStale(client.userId, groupId, documentId, nowMillis)) return
        val key = cacheKey(client.userId, groupId, documentId)
        // add returns false when a request for this scope and paper is already running. This
        // caller then returns at once without waiting for that request's result.
        if (!asking.add(key)) return
        try {
            ask(client, groupId, documentId, nowMillis)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Dropped: the cache stays as it was.
        } finally {
            asking.remove(key)
        }
    }

    private suspend fun ask(
        client: ZoteroClient,
        groupId: String?,
        documentId: String,
        sentAtMillis: Long,
    ): List<Option> {
        // The send time is taken before this fetch runs, so a slow reply is still dated when it
        // was asked for. A reply that arrives late ages sooner by that amount.
        val found = options(client.childItems(documentId, "attachment", groupId))
        know(cacheKey(client.userId, groupId, documentId), Known(found, sentAtMillis))
        // revision changes only after the cache is written, so a recomposition triggered by it
        // reads the new entry.
        revision++
        return found
    }

    /**
     * Record what a listing already fetched, so a papers tab need not ask
     * for every row.
     *
     * Papers with two or more PDFs are recorded; papers of this scope that
     * are already cached are updated from the listing too, or dropped when it
     * no longer lists them.
     *
     * Dated at fetch time like every other entry.
     */
    fun noteListing(
        userId: String,
        groupId: String?,
        pdfsByPaper: Map<String, List<ZoteroClient.ItemResponse>>,
        asOfMillis: Long,
    ) {
        // The prefix ends with "/", so user "a" with no group never matches the keys of user "ab"
        // or of a group.
        val prefix = scopePrefix(userId, groupId)
        // The scope's own keys, so papers already cached are refreshed or
        // dropped as well.
        val known = cache.keys
            .filter { it.startsWith(prefix) }
            .map { it.substring(prefix.length) }
        val multi = pdfsByPaper.filterValues { it.size >= 2 }
        // Cached papers of this scope are walked even when the listing has fewer than two PDFs for
        // them. A paper now listed with one PDF is overwritten with that single option, and one
        // missing from the listing is dropped.
        for (paper in (multi.keys + known).toSet()) {
            val key = prefix + paper
            val pdfs = pdfsByPaper[paper]
            if (pdfs == null) {
                // Best-effort and dated: a write that landed mid-walk must
                // survive the forgetting.
                cache[key]?.let { old -> if (old.asOfMillis <= asOfMillis) cache.remove(key, old) }
                continue
            }
            know(key, Known(pdfs.map { Option(it.key, titleOf(it), it) }, asOfMillis))
        }
        revision++
    }

    /** Store [known], keeping whichever of it and the existing entry was asked for later. */
    private fun know(key: String, known: Known) {
        // The older entry wins only when strictly older by send time. On a tie the new one
        // replaces it, so a listing and an ask dated the same millisecond leave the later write.
        cache.merge(key, known) { old, new -> if (old.asOfMillis > new.asOfMillis) old else new }
    }

    /** Drop every cached option set. */
    fun clearCache() {
        cache.clear()
    }

    /** [opensWith] for a caller that holds no choice or options of its own. */
    fun opensWith(
        context: Context,
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String? = doc.groupId,
    ): ZoteroClient.RemoteDocument {
        if (!canHaveOthers(doc)) return doc
        val remembered = store(context, client).get(doc.id) ?: return doc
        if (remembered == doc.fileId) return doc
        return opensWith(
            doc,
            remembered,
            cached(client, groupId, doc.id),
            SyncCatalog(context, client.userId).entry(remembered),
        )
    }

    /**
     * Whether [resolve] may open something other than [doc]: a remembered
     * choice of another file, or, with none, other cached PDFs of the paper.
     */
    fun needsResolving(
        context: Context,
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String? = doc.groupId,
    ): Boolean {
        if (!canHaveOthers(doc)) return false
        val remembered = store(context, client).get(doc.id)
            ?: return otherPdfsHere(context, client, doc, groupId).isNotEmpty()
        return remembered != doc.fileId
    }

    /**
     * The document to open for [doc], applying the remembered choice.
     *
     * With no choice yet, another cached PDF that carries notes is adopted.
     * When the options cannot be fetched, the choice is read from the
     * catalogue instead.
     */
    suspend fun resolve(
        context: Context,
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String? = doc.groupId,
    ): ZoteroClient.RemoteDocument {
        if (!canHaveOthers(doc)) return doc
        val store = store(context, client)
        // With no stored choice, a noted on-device PDF is adopted and persisted before anything
        // else. If there is none, doc opens as is.
        val remembered = store.get(doc.id)
            ?: keepNotedOther(context, client, doc, groupId, store)
            ?: return doc
        if (remembered == doc.fileId) return doc
        // A failed fetch falls back to the catalogue instead of failing the open. The stored
        // choice is kept, because forgetting needs a known option set.
        val options = try {
            load(client, groupId, doc.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (options == null) {
            val entry = SyncCatalog(context, client.userId).entry(remembered)
            // Here, unlike opensWith, the catalogue variant is used only when its file exists in
            // the download cache.
            return offlineAlternate(doc, entry, client.cachedFilePath(remembered).exists()) ?: doc
        }
        val resolved = resolved(doc, remembered, options)
        // Forget is acted on only with a fresh or cached option set in hand, never on the offline
        // path.
        if (resolved.forget) store.forget(doc.id)
        return resolved.doc
    }

    /** The paper's other catalogued file ids whose files are on the device. */
    internal fun otherPdfsHere(
        context: Context,
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
    ): List<String> =
        SyncCatalog(context, client.userId).fileIdsOfPaper(doc.id, groupId)
            .filter { it != doc.fileId && client.cachedFilePath(it).isFile }

    /**
     * Another on-device PDF of the paper to prefer because it has notes, or
     * null when the front file has notes of its own or there is none.
     */
    internal fun notedOther(
        context: Context,
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
    ): String? {
        val rowFileId = doc.fileId ?: return null
        val others = otherPdfsHere(context, client, doc, groupId)
        if (others.isEmpty()) return null
        val row = PdfNotesOnDevice.presence(client.cachedFilePath(rowFileId))
        // Any notes on the front file, or an unknown presence, keeps it. Another file is preferred
        // only when the front one is known to have none.
        if (row != PdfNotesOnDevice.Presence.None) return null
        return PdfNotesOnDevice.noted(
            row,
            others.map { it to PdfNotesOnDevice.presence(client.cachedFilePath(it)) },
        )
    }

    private suspend fun keepNotedOther(
        context: Context,
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
        store: Store,
    ): String? {
        // Presence checks read files from disk, so they run on the IO dispatcher.
        val noted = withContext(Dispatchers.IO) {
            notedOther(context, client, doc, groupId)
        } ?: return null
        store.set(doc.id, noted)
        DiagnosticLog.record(
            "pdf-choice",
            "kept \u00b7 the PDF with notes paper=${doc.id} ${doc.fileId} \u2192 $noted",
        )
        return noted
    }

    private fun cacheKey(userId: String, groupId: String?, documentId: String): String =
        "${scopePrefix(userId, groupId)}$documentId"

    private fun scopePrefix(userId: String, groupId: String?): String =
        "$userId/${groupId.orEmpty()}/"

    /** The option set together with *when it was asked for*. */
    private class Known(val options: List<Option>, val asOfMillis: Long)

    /** One selectable PDF attachment of a paper. */
    data class Option(
        val key: String,
        val title: String,
        /** The attachment the option was read from, kept whole for [alternate]. */
        val attachment: ZoteroClient.ItemResponse,
    )

    /** What to open, and whether the remembered choice should be dropped. */
    data class Resolved(
        val doc: ZoteroClient.RemoteDocument,
        val forget: Boolean = false,
    )

    /** The durable record: a paper's chosen attachment key, for this account. */
    class Store(private val prefs: SharedPreferences) {
        constructor(context: Context, userId: String) :
            this(context.applicationContext.getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE))

        fun get(documentId: String): String? =
            prefs.getString(documentId, null)?.trim()?.ifEmpty { null }

        fun set(documentId: String, attachmentKey: String) {
            // apply writes asynchronously, so a read in this process sees the value at once, but a
            // disk failure is not reported.
            prefs.edit().putString(documentId, attachmentKey).apply()
        }

        fun forget(documentId: String) {
            prefs.edit().remove(documentId).apply()
        }
    }
}
