package com.bradania.zotero.annotations

import com.bradania.zotero.zotero.ZoteroConflictException
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Re-derives and patches the `annotationSortIndex` of annotation items whose stored value
 * [ZoteroSortIndex.needsRepair] flags. The authoritative `annotationPosition` is only read.
 *
 *  - each item is attempted at most once per instance;
 *  - at most [limit] items are repaired per [run];
 *  - on a [ZoteroConflictException] the item is re-read once and patched only if it still needs
 *    repair.
 * A per-item failure is reported via `onFailure` and the batch continues unless [stopOn] returns
 * true. Cancellation propagates.
 */
class SortIndexRepair(
    private val pageHeights: ZoteroSortIndex.PageHeights,
    private val writer: Writer,
    private val limit: Int = MAX_PER_PASS,
    /**
     * Called with a failure after `onFailure` has been invoked for it: stop the batch once it
     * returns true. Default: continue.
     */
    private val stopOn: (Throwable) -> Boolean = { false },
) {
    /** Keys already attempted by this instance; never cleared. */
    private val done: MutableSet<String> = LinkedHashSet()

    data class Item(val key: String, val version: Int, val data: JSONObject)

    interface Writer {
        /** Patches the sort index of [key] at [version]; throws [ZoteroConflictException] on a version conflict. */
        suspend fun patch(key: String, index: String, version: Int)

        /** Fresh re-read of one item after a conflict, or null if gone. */
        suspend fun reread(key: String): Item?
    }

    suspend fun run(
        items: List<Item>,
        onFailure: (key: String, error: Throwable) -> Unit,
    ): Int {
        var repaired = 0
        for (item in items) {
            // Only successful patches count toward the limit. Skipped, failed or no-op items do
            // not, and a limit of 0 repairs nothing.
            if (repaired >= limit) break // bound per pass
            if (!ZoteroSortIndex.needsRepair(item.data.optString("annotationSortIndex"))) continue
            // The key is marked before deriving, so an item skipped for lacking a position or
            // failing once is never retried by this instance.
            if (!done.add(item.key)) continue // already attempted by this instance
            val index = indexFor(item.data) ?: continue // no position — leave
            // This catch must stay ahead of the Exception catch, because CancellationException is
            // an Exception subclass.
            val outcome = try {
                repairOne(item, index)
            } catch (t: CancellationException) {
                throw t // never swallow structured-concurrency cancellation
            } catch (t: Exception) {
                onFailure(item.key, t)
                if (stopOn(t)) break
                continue
            }
            // A false outcome means the item was gone, already fixed or had no position after the
            // re-read.
            if (outcome) repaired++
        }
        return repaired
    }

    private suspend fun repairOne(item: Item, index: String): Boolean {
        try {
            writer.patch(item.key, index, item.version)
            return true
        } catch (conflict: ZoteroConflictException) {
            // Conflict: re-read once and only derive if the item still needs repair.
            val fresh = writer.reread(item.key) ?: return false
            // This re-check keeps a value that a concurrent writer already corrected from being
            // overwritten.
            if (!ZoteroSortIndex.needsRepair(fresh.data.optString("annotationSortIndex"))) {
                return false
            }
            val freshIndex = indexFor(fresh.data) ?: return false
            // A second conflict is not caught here; it reaches run as a per-item failure.
            writer.patch(item.key, freshIndex, fresh.version)
            return true
        }
    }

    /** Re-derives against this item's page geometry; null if it has no position. */
    private suspend fun indexFor(data: JSONObject): String? {
        val position = data.optString("annotationPosition").takeIf { it.isNotEmpty() } ?: return null
        // If the position is not parseable JSON or has no pageIndex, page 0's height is used,
        // while the raw string is still passed on.
        val pageIndex = runCatching { JSONObject(position) }.getOrNull()?.optInt("pageIndex", 0) ?: 0
        return ZoteroSortIndex.forPositionJson(position, pageHeights.heightPoints(pageIndex))
    }

    companion object {
        /** Default cap on repairs per [run]. */
        const val MAX_PER_PASS = 25
    }
}
