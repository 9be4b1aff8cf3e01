package com.bradania.zotero.library

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.util.isoFromMillis
import com.bradania.mendeley.util.millisFromIso
import com.bradania.zotero.zotero.AccountStore
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

/** Whether a paper has been effectively read and when it last showed up on screen. */
object ReadingStateStore {
    private const val COMPLETION_THRESHOLD = 0.9

    private var prefs: SharedPreferences? = null
    private var boundUser: String? = null

    /** Invoked after any local change, and after binding to an account. */
    @Volatile
    var onChange: (() -> Unit)? = null

    /** The account the store is (or last was) bound to. */
    val boundAccount: String? get() = boundUser

    /** One paper's stored open state, resolved from prefs. */
    data class Opened(
        /** When the paper was opened (epoch millis; always > 0 for a returned entry). */
        val openedAt: Long,
        /** 0-based page to land on; null = start at the top. */
        val lastPageIndex: Int?,
        /** Page count the position was recorded against. */
        val pageCount: Int,
    )

    fun bind(context: Context, userId: String) {
        /**
         * Rebinding to the same user is a no-op and does not fire onChange. Binding to a different
         * user swaps to that account's own preferences file.
         */
        if (prefs != null && boundUser == userId) return
        boundUser = userId
        prefs =
            context.applicationContext.getSharedPreferences(
                AccountStore.prefsName("reading_state", userId),
                Context.MODE_PRIVATE,
            )
        /**
         * Listeners refresh here because every read now comes from the newly bound account.
         */
        onChange?.invoke()
    }

    /** Records that a paper was opened now (epoch ms), independent of page visits; a
     *  reopen re-stamps the time. */
    fun recordOpen(documentId: String) {
        val row = load(documentId)
        save(documentId, row.copy(openedAt = System.currentTimeMillis()).touched())
    }

    /** Epoch millis the paper was last opened, or null if never opened. */
    fun lastOpenedAt(documentId: String): Long? =
        load(documentId).openedAt.takeIf { it > 0L }

    /** Every opened paper's stored state in one call, keyed by document id. Entries
     *  without an open time are omitted. */
    fun openedPapers(): Map<String, Opened> {
        val opened = HashMap<String, Opened>()
        prefs?.all?.forEach { (documentId, raw) ->
            val row = runCatching { rowFromJson(JSONObject(raw as String)) }.getOrNull() ?: return@forEach
            if (row.openedAt > 0L) {
                opened[documentId] = Opened(
                    openedAt = row.openedAt,
                    lastPageIndex = row.lastPageIndex,
                    pageCount = row.pageCount,
                )
            }
        }
        return opened
    }

    /** Whether [documentId] has any reading progress at all — a visited page or an open. */
    fun hasProgress(documentId: String): Boolean {
        val row = load(documentId)
        return row.visited.isNotEmpty() || row.openedAt > 0L
    }

    /** Read progress for [documentId] as a fraction (0..1), or null if no page has been
     *  visited or the page count isn't known yet. */
    fun progressFraction(documentId: String): Float? {
        val row = load(documentId)
        if (row.pageCount <= 0 || row.visited.isEmpty()) return null
        // Clamping guards against stored visited sets larger than the page count. For example, 5
        // of 4 recorded pages would otherwise report more than 1.
        return (row.visited.size.toFloat() / row.pageCount).coerceIn(0f, 1f)
    }

    /**
     * Records that [pageIndex] (0-based) was displayed, in a document of [pageCount]
     * pages. Returns true if the paper now counts as complete and hasn't been marked
     * pushed yet. The visited set is reset when the page count changes.
     */
    fun recordVisit(
        documentId: String,
        pageIndex: Int,
        pageCount: Int,
    ): Boolean {
        // A non-positive count cannot hold a position or completion. Unlike recordPosition, the
        // page index itself is not bounds-checked.
        if (pageCount <= 0) return false
        val row = load(documentId)
        val visited =
            if (row.pageCount == pageCount) row.visited.toMutableSet() else mutableSetOf()
        visited.add(pageIndex)
        val updated = row.copy(pageCount = pageCount, visited = visited, lastPageIndex = pageIndex).touched()
        save(documentId, updated)
        // Once markPushed has set the flag, later visits never report completion again, so the
        // auto-mark fires at most once per row on this device. The flag stays set through reset
        // and adoptMerged.
        return !updated.pushed && isComplete(updated)
    }

    /**
     * Remembers where [documentId] was left off — the 0-based [pageIndex] the reader
     * settled on, against [pageCount] pages. The open time is left untouched. A no-op
     * when nothing moved.
     */
    fun recordPosition(
        documentId: String,
        pageIndex: Int,
        pageCount: Int,
    ) {
        if (pageCount <= 0 || pageIndex < 0 || pageIndex >= pageCount) return
        val row = load(documentId)
        // Skipping an unchanged position avoids a write, an onChange callback and an updatedAt
        // bump. Without it, repeated settles on the same page would look like fresh edits when
        // exported.
        if (row.pageCount == pageCount && row.lastPageIndex == pageIndex) return
        // A repaginated paper invalidates the old visited set, but the position read on
        // the paper we're in now is current by definition — keep it, drop the stale map.
        val visited = if (row.pageCount == pageCount) row.visited else emptySet()
        save(documentId, row.copy(pageCount = pageCount, visited = visited, lastPageIndex = pageIndex).touched())
    }

    /** The 0-based page to resume [documentId] at, or null if it should open at the top. */
    fun resumePageIndex(documentId: String): Int? = load(documentId).lastPageIndex

    /**
     * This does not touch updatedAt, so it is neither exported as a change nor reflected in
     * wireEntry ordering.
     */
    fun markPushed(documentId: String) {
        val row = load(documentId)
        save(documentId, row.copy(pushed = true))
    }

    /** Whether [documentId] should present as read — an explicit mark is active, or the
     *  paper was auto-completed. */
    fun isRead(documentId: String): Boolean {
        val row = load(documentId)
        return row.markedReadAt != null || isComplete(row)
    }

    /** Explicitly marks [documentId] read now. */
    fun markRead(documentId: String) {
        val current = load(documentId)
        // Keeping the first mark time stops repeated marks from bumping updatedAt.
        if (current.markedReadAt != null) return  // already read — nothing to do
        save(documentId, current.copy(markedReadAt = System.currentTimeMillis()).touched())
    }

    /** Resets [documentId] to a never-opened state — visited pages, page count, last
     *  opened, last page and the read mark are all cleared, and a reset tombstone is
     *  stamped. */
    fun reset(documentId: String) {
        val row = load(documentId)
        val now = System.currentTimeMillis()
        // The tombstone advances but never moves backward.
        val resetAt = maxOf(row.resetAt ?: 0L, now)
        save(
            documentId,
            row.copy(
                visited = emptySet(),
                openedAt = 0L,
                lastPageIndex = null,
                markedReadAt = null,
                pageCount = 0,
                resetAt = resetAt,
            ).touched(),
        )
    }

    /** Marks [documentId] read, or resets it to unread when [value] is false. */
    fun setRead(
        documentId: String,
        value: Boolean,
    ) {
        // Unmarking is a full reset, so clearing the read state also drops visited pages, the
        // position and the open time.
        if (value) markRead(documentId) else reset(documentId)
    }

    /** Whether [documentId] is starred. */
    fun isStarred(documentId: String): Boolean = load(documentId).starred

    /** Stars or unstars [documentId], stamping the change time. */
    fun setStarred(
        documentId: String,
        value: Boolean,
    ) {
        val row = load(documentId)
        if (row.starred == value) return
        // The star has its own change time and deliberately skips touched(), so starring never
        // advances the reading-state updatedAt.
        save(documentId, row.copy(starred = value, starredChangedAt = System.currentTimeMillis()))
    }

    /** Every starred paper id. */
    fun starredIds(): Set<String> =
        prefs?.all?.mapNotNull { (id, raw) ->
            val row = runCatching { rowFromJson(JSONObject(raw as String)) }.getOrNull() ?: return@mapNotNull null
            id.takeIf { row.starred }
        }?.toSet() ?: emptySet()

    /**
     * This device's reading state for [documentId] as one JSON entry, with timestamps in
     * ISO 8601. Null when nothing has been recorded yet.
     */
    fun wireEntry(documentId: String): String? {
        val row = load(documentId)
        // updatedAt stays 0 until a touched() save has happened, so rows that only ever went
        // through markPushed, setStarred or an adoption without updatedAt produce no entry.
        if (row.updatedAt <= 0L) return null
        return JSONObject()
            .put("pageCount", row.pageCount)
            .put("visitedPages", JSONArray(row.visited.sorted()))
            .putOpt("lastPageIndex", row.lastPageIndex)
            .putOpt("lastOpenedAt", row.openedAt.takeIf { it > 0L }?.let(::isoFromMillis))
            .putOpt("markedReadAt", row.markedReadAt?.let(::isoFromMillis))
            .putOpt("resetAt", row.resetAt?.let(::isoFromMillis))
            .put("updatedAt", isoFromMillis(row.updatedAt))
            .toString()
    }

    /**
     * Adopts [entryJson] — a merged entry in the [wireEntry] form — locally, including
     * timestamps. Returns true if the local state changed; adopting an equal state
     * returns false.
     */
    fun adoptMerged(
        documentId: String,
        entryJson: String,
    ): Boolean {
        val remote = runCatching { JSONObject(entryJson) }.getOrNull() ?: return false
        val local = load(documentId)
        val remoteVisited = remote.optJSONArray("visitedPages") ?: JSONArray()
        // The merged entry replaces the reading fields wholesale instead of being combined field
        // by field. pushed, starred and starredChangedAt are copied from the local row, so an
        // entry never changes them.
        val adopted =
            Row(
                pageCount = remote.optInt("pageCount", 0),
                visited = (0 until remoteVisited.length()).map { remoteVisited.getInt(it) }.toSet(),
                pushed = local.pushed, // local-only: "auto-mark fired here" is this device's memory
                openedAt = millisFromIso(remote.optString("lastOpenedAt").ifEmpty { null }) ?: 0L,
                lastPageIndex = if (remote.has("lastPageIndex")) remote.getInt("lastPageIndex") else null,
                markedReadAt = millisFromIso(remote.optString("markedReadAt").ifEmpty { null }),
                resetAt = millisFromIso(remote.optString("resetAt").ifEmpty { null }),
                updatedAt = millisFromIso(remote.optString("updatedAt").ifEmpty { null }) ?: local.updatedAt,
                // starred is not part of the entry — kept as it is locally.
                starred = local.starred,
                starredChangedAt = local.starredChangedAt,
            ).let { if (it == local) return false else it }
        save(documentId, adopted)
        return true
    }

    /**
     * A paper counts as finished once at least the threshold share of its pages has
     * been seen, so it reads as read without an explicit mark.
     */
    private fun isComplete(row: Row): Boolean {
        if (row.pageCount <= 0) return false
        // Completion needs ceil(pageCount × 0.9) distinct visited pages, never fewer than one: 10
        // pages need 9, 11 pages need 10, and a 1-page paper needs its single page. Visited
        // indexes are not range-checked here, so out-of-range pages still count toward the total.
        val needed = maxOf(1, ceil(row.pageCount * COMPLETION_THRESHOLD).toInt())
        return row.visited.size >= needed
    }

    private fun load(documentId: String): Row {
        // A missing key, an unbound store and an unparsable value all load as an empty row.
        // Writing over that row then replaces whatever was stored there.
        val raw = prefs?.getString(documentId, null) ?: return Row(0, emptySet(), false)
        return runCatching { rowFromJson(JSONObject(raw)) }.getOrDefault(Row(0, emptySet(), false))
    }

    private fun rowFromJson(o: JSONObject): Row {
        val visited = o.optJSONArray("visited") ?: JSONArray()
        val set = (0 until visited.length()).map { visited.getInt(it) }.toSet()
        return Row(
            pageCount = o.optInt("pageCount", 0),
            visited = set,
            pushed = o.optBoolean("pushed", false),
            openedAt = o.optLong("openedAt", 0L),
            lastPageIndex = if (o.has("lastPageIndex")) o.getInt("lastPageIndex") else null,
            markedReadAt = if (o.has("markedReadAt")) o.getLong("markedReadAt") else null,
            resetAt = if (o.has("resetAt")) o.getLong("resetAt") else null,
            // Rows without a stored updatedAt fall back to their open time.
            updatedAt = o.optLong("updatedAt", o.optLong("openedAt", 0L)),
            starred = o.optBoolean("starred", false),
            starredChangedAt =
                if (o.has("starredChangedAt")) {
                    o.getLong("starredChangedAt")
                } else {
                    null
                },
        )
    }

    private fun save(
        documentId: String,
        row: Row,
    ) {
        val o =
            JSONObject()
                .put("pageCount", row.pageCount)
                .put("visited", JSONArray(row.visited.sorted()))
                .put("pushed", row.pushed)
                .put("openedAt", row.openedAt)
                .putOpt("lastPageIndex", row.lastPageIndex)
                .putOpt("markedReadAt", row.markedReadAt)
                .putOpt("resetAt", row.resetAt)
                .put("updatedAt", row.updatedAt)
                .put("starred", row.starred)
                .putOpt("starredChangedAt", row.starredChangedAt)
        // apply() writes asynchronously, but later loads in this process read the in-memory map,
        // so they already see the new value. Before bind, prefs is null, so the row is dropped,
        // yet onChange still fires.
        prefs?.edit()?.putString(documentId, o.toString())?.apply()
        onChange?.invoke()
    }

    private data class Row(
        val pageCount: Int,
        val visited: Set<Int>,
        val pushed: Boolean,
        val openedAt: Long = 0L,
        /** 0-based page the reader last settled on; null → never positioned (top). */
        val lastPageIndex: Int? = null,
        /** Explicit "mark as read" time, or null if not marked. */
        val markedReadAt: Long? = null,
        /** Reset tombstone: when the reading state was last cleared. */
        val resetAt: Long? = null,
        /** Newest local change to the reading fields above, epoch millis (0 = never
         *  changed); exported as the entry's `updatedAt`. */
        val updatedAt: Long = 0L,
        /** The library star. */
        val starred: Boolean = false,
        val starredChangedAt: Long? = null,
    ) {
        /** Advances local change order without going backwards because of wall-clock
         *  drift. */
        fun touched(): Row = copy(updatedAt = maxOf(updatedAt, System.currentTimeMillis()))
    }
}
