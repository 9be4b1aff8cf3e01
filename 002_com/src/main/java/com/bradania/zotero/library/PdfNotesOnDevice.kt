package com.bradania.zotero.library

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.liveAnnotationCount
import com.bradania.zotero.ink.InkSidecarStore
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whether a PDF holds stored notes or ink in the sidecars beside it (ink and
 * annotations), independent of whether it is open.
 *
 * Only the `pdf` and `reading` ink scopes are counted.
 *
 * A sidecar that is present but unreadable (neither its primary nor its `.previous`
 * copy parses) reads as [Presence.Unreadable] rather than guessing a count.
 */
object PdfNotesOnDevice {

    sealed interface Presence {
        /** No sidecar, or one with nothing live: nothing here, not noted. */
        data object None : Presence

        /** Holds ≥1 live note. [lastWritten] is the newest `updatedAt` among the sidecars
         * that hold notes, or null when none of them stamps one. */
        data class Some(val lastWritten: Instant?) : Presence

        /** A sidecar is present but neither of its copies parses, so no count is known. */
        data object Unreadable : Presence
    }

    /**
     * One sidecar's reading: the live note count [count] (tombstones applied), and the
     * sidecar's `updatedAt` ([stamp]). [count] is 0 with a null stamp for an ABSENT sidecar.
     */
    private class Held(val count: Int, val stamp: Instant?)

    /** Presence for [pdf], read straight from the sidecar pair beside it. */
    fun presence(pdf: File): Presence {
        /**
         * Either sidecar being unreadable makes the whole result Unreadable, even if the other one
         * holds notes.
         */
        val ink = held(InkSidecarStore.sidecarFor(pdf)) { inkHeld(it) }
            ?: return Presence.Unreadable
        val annotations =
            held(AnnotationSidecarStore.sidecarFor(pdf)) { annotationsHeld(it) }
                ?: return Presence.Unreadable
        val present = listOf(ink, annotations).filter { it.count > 0 }
        if (present.isEmpty()) return Presence.None
        /**
         * Stamps come only from sidecars with live notes, so a newer stamp on an emptied sidecar
         * does not move lastWritten.
         */
        return Presence.Some(present.mapNotNull { it.stamp }.maxOrNull())
    }

    /**
     * Offered only where [row] holds nothing ([Presence.None]); names the most recently
     * written entry of [others] that holds notes, or null when none does.
     */
    fun noted(
        row: Presence,
        others: List<Pair<String, Presence>>,
    ): String? {
        if (row != Presence.None) return null
        // A Some without a stamp ranks as Instant.MIN, so it is named only when no stamped entry
        // exists; among equal stamps maxByOrNull keeps the first.
        return others.mapNotNull { (fileId, presence) ->
            (presence as? Presence.Some)?.let { fileId to (it.lastWritten ?: Instant.MIN) }
        }.maxByOrNull { it.second }?.first
    }

    /** Reads one sidecar, falling back to its `.previous` copy; null when neither parses. */
    private fun held(sidecar: File, count: (JSONObject) -> Held): Held? {
        // An absent sidecar is not an error: it reads as zero notes with no stamp, so only a
        // present but broken file can make the result Unreadable.
        if (!sidecar.isFile) return Held(count = 0, stamp = null)
        // The `.previous` copy is tried only when the primary fails to parse; a present sidecar
        // with neither copy readable yields null, which presence turns into Unreadable.
        val root = read(sidecar) ?: read(File("${sidecar.path}.previous"))
        return root?.let(count)
    }

    private fun read(file: File): JSONObject? {
        return try {
            JSONObject(file.readText())
        } catch (_: Throwable) {
            null
        }
    }

    private fun inkHeld(root: JSONObject): Held {
        val tombstones = root.optJSONObject("tombstones")
        return Held(
            count =
                liveInkCount(tombstones, root.optJSONArray("pdf")) +
                    liveInkCount(tombstones, root.optJSONArray("reading")),
            stamp = stamp(root),
        )
    }

    private fun annotationsHeld(root: JSONObject): Held =
        Held(count = liveAnnotationCount(root), stamp = stamp(root))

    private fun stamp(root: JSONObject): Instant? =
        root.optString("updatedAt").ifEmpty { null }?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** Counts the strokes across [groups] whose id is not in [tombstones]. */
    private fun liveInkCount(tombstones: JSONObject?, groups: JSONArray?): Int {
        var total = 0
        for (i in 0 until (groups?.length() ?: 0)) {
            val strokes = groups?.optJSONObject(i)?.optJSONArray("strokes") ?: continue
            for (j in 0 until strokes.length()) {
                // A stroke with no id reads as an empty-string key, so it counts as live unless
                // tombstones has that key; a null tombstones object counts every stroke.
                if (tombstones?.has(strokes.optJSONObject(j)?.optString("id").orEmpty()) != true) {
                    total++
                }
            }
        }
        return total
    }
}
