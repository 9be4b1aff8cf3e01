package com.bradania.zotero.ink

import com.bradania.zotero.annotations.AnnotationSidecarStore
import java.io.File
import org.json.JSONObject

/**
 * Everything [NoteInk] needs to reconcile one paper, gathered once.
 *
 * Building it from the sidecar is reading a convention we OWN ("a sticky
 * note not yet on the server is local-only"), not a predicate promised by a
 * library. A renamed `kind` or `pendingOp` value would make those sets empty.
 */
class NoteInkRound(
    /** Note UUID → series key, for notes that carry a server id. */
    val keys: Map<String, String>,
    /** Notes that are alive: not tombstoned and no delete pending. */
    val live: Set<String>,
    /** Notes tombstoned with no pending operation — their ink must be RETIRED. */
    val deleted: Set<String>,
) {

    /**
     * Reconcile [doc] and return the bytes to upload: (a) moves live notes'
     * local ink under their series keys, (b) parks-then-retires a deleted
     * note's ink, (c) when [retired] is given, plays a returned note's parked
     * ink back.
     */
    fun prepare(
        doc: ByteArray,
        retired: NoteInkRetired? = null,
        core: NoteInk.Core = NoteInk.Core.Native,
    ): ByteArray {
        // Order matters: keys move first so retire and restore see each note's ink under its
        // series key.
        val deduped = moveUnderKeys(doc, core)
        val retiredDoc = retireDeleted(deduped, retired, core)
        // Without a vault nothing was parked, so there is nothing to play back.
        return if (retired == null) retiredDoc else restoreReturned(retiredDoc, retired, core)
    }

    /** Every namespace a note's ink has ever lived under, under one key. */
    private fun keysOf(uuid: String) = NoteInk.keysOf(uuid, keys[uuid])

    /** Re-attach every live note that still has `local:` ink under its
     *  series key, removing the `local:` copy. */
    private fun moveUnderKeys(doc: ByteArray, core: NoteInk.Core): ByteArray {
        val byKey = NoteInk.parse(doc)
        return keys.entries
            .filter { (uuid, _) -> uuid in live && byKey.containsKey("local:$uuid") }
            .fold(doc) { out, (uuid, key) ->
                core.setStrokes(out, NoteInk.setParams(key, emptyList(), emptyList(), listOf("local:$uuid")))
            }
    }

    private fun retireDeleted(
        doc: ByteArray,
        retired: NoteInkRetired?,
        core: NoteInk.Core,
    ): ByteArray {
        val map = NoteInk.parse(doc)
        // Strokes are gathered across every namespace the note used, so ink still under `local:`
        // is parked too.
        val rescued = deleted.associateWith { NoteInk.strokesOf(map, keysOf(it)) }
            .filterValues { it.isNotEmpty() }
        // With no ink to rescue, the document is returned unchanged and the vault is never
        // touched.
        if (rescued.isEmpty()) return doc
        // Park before erase: a failed park throws and so aborts the erase.
        retired?.keep(rescued)
        // Every namespace of each rescued note is erased, not just its series key.
        return core.retire(doc, NoteInk.keysParams(rescued.keys.flatMap { keysOf(it) }))
    }

    /**
     * The other half of delete→undo: the note is back on the paper, so its
     * parked ink gets played under its series key again, with fresh stroke
     * ids. Untouched when the paper already holds that note's ink —
     * reattachment never shadows a newer version with an older one.
     */
    private fun restoreReturned(
        doc: ByteArray,
        retired: NoteInkRetired,
        core: NoteInk.Core,
    ): ByteArray {
        val parked = retired.load()
        if (parked.isEmpty()) return doc
        val map = NoteInk.parse(doc)
        // A note is played back only when it is live again and holds no ink on the paper, so newer
        // ink is never overwritten.
        val back = parked.filterKeys { id ->
            id in live && NoteInk.strokesOf(map, keysOf(id)).isEmpty()
        }
        if (back.isEmpty()) return doc
        val out = back.entries.fold(doc) { d, (id, strokes) ->
            core.setStrokes(
                d,
                NoteInk.setParams(
                    NoteInk.keyOf(id, keys[id]),
                    strokes.map { NoteStroke.of(it, core.ulid()) },
                    emptyList(),
                ),
            )
        }
        // The vault is pruned after playback succeeds; if playback throws, the parked ink stays
        // for a later round.
        retired.forget(back.keys)
        return out
    }

    companion object {
        /** Parse a pulled annotation doc; null when it is not sync JSON. */
        fun of(annotationDoc: ByteArray?): NoteInkRound? {
            if (annotationDoc == null) return null
            val rows = runCatching {
                JSONObject(String(annotationDoc, Charsets.UTF_8)).optJSONArray("annotations")
            }.getOrNull() ?: return null

            val keys = HashMap<String, String>()
            val live = HashSet<String>()
            val deleted = HashSet<String>()
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                if (row.optString("kind") != "sticky_note") continue
                val uuid = row.optString("id")
                if (uuid.isEmpty()) continue
                // A null or empty server id leaves the note without a series key, so its ink keeps
                // the fallback key.
                if (!row.isNull("mendeleyId")) {
                    row.optString("mendeleyId").takeIf { it.isNotEmpty() }?.let { keys[uuid] = it }
                }
                // A present but null tombstonedAt counts as not tombstoned.
                val tombstoned = row.has("tombstonedAt") && !row.isNull("tombstonedAt")
                val pending = row.optString("pendingOp")
                // A tombstoned note with another pending operation lands in neither set, so its
                // ink is neither moved nor retired.
                when {
                    // Not tombstoned, no delete in flight → live.
                    !tombstoned && pending != "delete" -> live += uuid
                    // Tombstoned with no pending operation (none/absent) → deleted.
                    tombstoned && (pending.isEmpty() || pending == "none") -> deleted += uuid
                }
            }
            return NoteInkRound(keys, live, deleted)
        }

        /** Read the sidecar beside [pdf]; null when there is none. */
        fun ofPaper(pdf: File): NoteInkRound? {
            val sidecar = AnnotationSidecarStore.sidecarFor(pdf)
            if (!sidecar.isFile) return null
            // An unreadable sidecar yields null, the same as a missing one.
            return of(runCatching { sidecar.readBytes() }.getOrNull())
        }
    }
}
