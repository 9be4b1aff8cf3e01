package com.bradania.mendeley.library

import android.content.Context
import android.content.SharedPreferences
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.util.isoFromMillis
import com.bradania.mendeley.util.millisFromIso
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-document reading state (visited pages, last position, last open time),
 * stored per profile and keyed by document id. A document counts as read
 * once enough of its pages have been viewed.
 */
object ReadingStateStore {

    private const val COMPLETION_THRESHOLD = 0.9

    // Stored reading state for one document.
    private data class Row(
        val pageCount: Int,
        val visited: Set<Int>,
        val pushed: Boolean,
        val openedAt: Long = 0,
        val lastPageIndex: Int? = null,
        val markedReadAt: Long? = null,
        val resetAt: Long? = null,
        val updatedAt: Long = 0,
    ) {
        /** Stamps the row with the current wall clock, never moving it backward. */
        fun touched() = copy(updatedAt = max(updatedAt, System.currentTimeMillis()))
    }

    private var prefs: SharedPreferences? = null
    private var boundProfile: String? = null

    /** A paper's stored open: when, where the reader was, and against how many pages. */
    data class Opened(
        /** When the paper was opened (epoch millis; always > 0 for a returned entry). */
        val openedAt: Long,
        /** 0-based page to land on; null = start at the top. */
        val lastPageIndex: Int?,
        /** Page count the position was recorded against. */
        val pageCount: Int,
    )

    /** Every opened paper's stored state in one call, keyed by document id. Entries
     *  without an open time are omitted. */
    fun openedPapers(): Map<String, Opened> {
        val opened = HashMap<String, Opened>()
        prefs?.all?.keys?.forEach { documentId ->
            val row = load(documentId)
            if (row.openedAt > 0L) opened[documentId] = Opened(row.openedAt, row.lastPageIndex, row.pageCount)
        }
        return opened
    }

    fun bind(context: Context, profileId: String) {
        // Rebinding to the same profile keeps the existing preferences; a different profile swaps
        // the store, so later calls read and write that profile's entries.
        if (prefs != null && boundProfile == profileId) return
        boundProfile = profileId
        prefs = context.applicationContext.getSharedPreferences(
            AccountStore.prefsName("reading_state", profileId), Context.MODE_PRIVATE,
        )
    }

    /**
     * Records that the given 0-based page was viewed. Returns true when the
     * document has reached the read threshold and has not been marked pushed
     * yet, so the host can push the badge once and then call [markPushed].
     */
    fun recordVisit(documentId: String, pageIndex: Int, pageCount: Int): Boolean {
        if (pageCount <= 0) return false
        val current = load(documentId)
        // A different page count means a different render; restart coverage
        // rather than mixing pages.
        val visited = if (current.pageCount == pageCount) current.visited.toMutableSet()
        else mutableSetOf()
        // The index is not range-checked here, so a value outside 0 until pageCount still counts
        // toward the visited size and completion.
        visited.add(pageIndex)
        val next = current.copy(pageCount = pageCount, visited = visited, lastPageIndex = pageIndex).touched()
        save(documentId, next)
        // Only the first completion after pushed becomes true signals; later visits return false
        // until the row is rebuilt with pushed unset.
        return !next.pushed && isComplete(next)
    }

    /** Remembers the current reading position without marking the page as visited. */
    fun recordPosition(documentId: String, pageIndex: Int, pageCount: Int) {
        if (pageCount <= 0 || pageIndex < 0 || pageIndex >= pageCount) return
        val current = load(documentId)
        // Skips the write when nothing would change, so updatedAt is not bumped by repeated
        // reports of the same page.
        if (current.pageCount == pageCount && current.lastPageIndex == pageIndex) return
        // Same rule as recordVisit: a changed page count drops the old coverage.
        val visited = if (current.pageCount == pageCount) current.visited else emptySet()
        save(
            documentId,
            current.copy(pageCount = pageCount, visited = visited, lastPageIndex = pageIndex).touched(),
        )
    }

    fun resumePageIndex(documentId: String): Int? = load(documentId).lastPageIndex

    fun recordOpen(documentId: String) {
        val current = load(documentId)
        save(documentId, current.copy(openedAt = System.currentTimeMillis()).touched())
    }

    fun lastOpenedAt(documentId: String): Long? = load(documentId).openedAt.takeIf { it > 0 }

    fun hasProgress(documentId: String): Boolean {
        val row = load(documentId)
        return row.visited.isNotEmpty() || row.openedAt > 0
    }

    /** Fraction of pages visited, 0..1, or null when nothing is known yet. */
    fun progressFraction(documentId: String): Float? {
        val row = load(documentId)
        if (row.pageCount <= 0 || row.visited.isEmpty()) return null
        // The clamp keeps the fraction within 0..1 even if the visited set holds more entries than
        // pageCount.
        return (row.visited.size.toFloat() / row.pageCount).coerceIn(0f, 1f)
    }

    fun markPushed(documentId: String) {
        val current = load(documentId)
        // Not touched, so updatedAt stays put; the pushed flag never reaches the wire and should
        // not make the entry look newer.
        save(documentId, current.copy(pushed = true))
    }

    /**
     * Serializes the local state for the sync layer, including a per-entry
     * last-touch `updatedAt`. Null when nothing has ever been recorded for
     * this id.
     */
    fun wireEntry(documentId: String): String? {
        val row = load(documentId)
        // updatedAt is only ever set by touched() or adoption, so 0 means this id was never
        // written through those paths.
        if (row.updatedAt <= 0L) return null
        return JSONObject()
            .put("pageCount", row.pageCount)
            .put("visitedPages", JSONArray(row.visited.sorted()))
            .putOpt("lastPageIndex", row.lastPageIndex)
            .putOpt("lastOpenedAt", row.openedAt.takeIf { it > 0 }?.let { isoFromMillis(it) })
            .putOpt("markedReadAt", row.markedReadAt?.let { isoFromMillis(it) })
            .putOpt("resetAt", row.resetAt?.let { isoFromMillis(it) })
            .put("updatedAt", isoFromMillis(row.updatedAt))
            .toString()
    }

    /**
     * Adopts a merged wire entry as the local state. `pushed` is kept from the
     * local state. Returns true when any field actually changed, so the caller
     * can drive a repaint.
     */
    fun adoptMerged(documentId: String, entryJson: String): Boolean {
        // A malformed entry is ignored and reported as no change.
        val remote = runCatching { JSONObject(entryJson) }.getOrNull() ?: return false
        val current = load(documentId)
        val visitedJson = remote.optJSONArray("visitedPages") ?: JSONArray()
        val next = Row(
            pageCount = remote.optInt("pageCount", 0),
            visited = (0 until visitedJson.length()).map { visitedJson.getInt(it) }.toSet(),
            pushed = current.pushed, // device-local, never from the wire
            openedAt = millisFromIso(remote.optString("lastOpenedAt").takeIf { it.isNotEmpty() }) ?: 0,
            lastPageIndex = if (remote.has("lastPageIndex")) remote.getInt("lastPageIndex") else null,
            markedReadAt = millisFromIso(remote.optString("markedReadAt").takeIf { it.isNotEmpty() }),
            resetAt = millisFromIso(remote.optString("resetAt").takeIf { it.isNotEmpty() }),
            updatedAt = millisFromIso(remote.optString("updatedAt").takeIf { it.isNotEmpty() })
                ?: current.updatedAt,
        )
        // Data-class equality compares every field, including the visited set, so an identical
        // merge does not write or trigger a repaint.
        if (next == current) return false
        save(documentId, next)
        return true
    }

    private fun isComplete(state: Row): Boolean {
        if (state.pageCount <= 0) return false
        // Needs ceil(pageCount * 0.9) distinct pages, at least one. For 10 pages that is 9, for 3
        // pages ceil(2.7) = 3, so every page of a short document is required.
        val needed = maxOf(1, ceil(state.pageCount * COMPLETION_THRESHOLD).toInt())
        return state.visited.size >= needed
    }

    private fun load(documentId: String): Row {
        // With no bound profile or no stored entry, this is an empty row: pageCount 0, nothing
        // visited, updatedAt 0.
        val raw = prefs?.getString(documentId, null) ?: return Row(0, emptySet(), false)
        return runCatching {
            val obj = JSONObject(raw)
            val arr = obj.optJSONArray("visited") ?: JSONArray()
            Row(
                pageCount = obj.optInt("pageCount", 0),
                visited = (0 until arr.length()).map { arr.getInt(it) }.toSet(),
                pushed = obj.optBoolean("pushed", false),
                openedAt = obj.optLong("openedAt", 0),
                lastPageIndex = if (obj.has("lastPageIndex")) obj.getInt("lastPageIndex") else null,
                markedReadAt = if (obj.has("markedReadAt")) obj.getLong("markedReadAt") else null,
                resetAt = if (obj.has("resetAt")) obj.getLong("resetAt") else null,
                updatedAt = obj.optLong("updatedAt", obj.optLong("openedAt", 0)),
            )
        }.getOrDefault(Row(0, emptySet(), false))
    }

    private fun save(documentId: String, state: Row) {
        val arr = JSONArray(state.visited.sorted())
        val obj = JSONObject()
            .put("pageCount", state.pageCount)
            .put("visited", arr)
            .put("pushed", state.pushed)
            .put("openedAt", state.openedAt)
            .putOpt("lastPageIndex", state.lastPageIndex)
            .putOpt("markedReadAt", state.markedReadAt)
            .putOpt("resetAt", state.resetAt)
            .put("updatedAt", state.updatedAt)
        // apply() writes asynchronously; a load right after reads the in-memory value already
        // updated.
        prefs?.edit()?.putString(documentId, obj.toString())?.apply()
    }
}
