package com.bradania.desktop.reader

import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.ink.wireColor
import com.bradania.mendeley.reading.ReadingInkResolver
import com.bradania.mendeley.reading.ReadingInkSpace

/**
 * Apply/revert stroke edits against the mounted [InkDocModel] — erase on undo,
 * re-ink on redo — for both PDF-page ink and reading-mode ink. Pure mutation
 * logic, no UI state.
 */
internal object InkEdits {
    class Reverted(val inverse: InkChange, val renamed: Map<String, String>)

    /** Erase a stroke by id from whichever doc holds it (PDF page, else a reading
     *  bucket). A reading stroke is only erased when [identityJson] is given and
     *  its space is known. Returns the erased stroke so it can be re-inked on redo,
     *  or null if absent or nothing changed. */
    suspend fun erase(ink: InkDocModel, id: String, identityJson: String? = null): ErasedInk? {
        /**
         * Page ink is tried first; the reading buckets are searched only when no page holds the
         * id.
         */
        ink.removeStroke(id)?.let { return ErasedInk.Page(it.pageIndex, it.stroke) }
        val bucket = ink.readingBuckets().values.firstOrNull { b -> b.strokes.any { it.id == id } } ?: return null
        val space = bucket.space
        if (identityJson == null || ReadingInkSpace.isUnknownLabel(space)) {
            // No stored identity or an unknown space: leave the stroke in the ink
            // doc and let the caller handle the null result.
            return null
        }
        val victim = bucket.strokes.first { it.id == id }
        val before = ink.doc
        ink.removeReadingStroke(id)
        /**
         * Compares the whole doc before and after removal; if the stroke wasn't removed, no
         * inverse is produced, so undo never pushes a redo entry for an erase that did nothing.
         */
        if (ink.doc == before) return null
        // The inverse keeps the identity the stroke was drawn under.
        return ErasedInk.Reading(bucket.bucket, space, bucket.anchorWidth, identityJson, victim)
    }

    /** Re-ink an erased stroke under its original identity. Null if it didn't
     *  persist. */
    suspend fun redraw(ink: InkDocModel, erased: ErasedInk, documentId: String?): DrawnInk? {
        val s = erased.stroke
        val points = ReadingInkResolver.toInkPoints(
            s.points,
            s.points.indices.map { s.times.getOrNull(it) ?: it * 0.01f },
            s.pressures,
        )
        val color = wireColor(s.colorArgb)
        return when (erased) {
            is ErasedInk.Page -> ink.addStroke(erased.pageIndex, documentId, points, color, s.width.toDouble())
                ?.let { DrawnInk(it) }
            is ErasedInk.Reading -> ink.addReadingStroke(
                bucket = erased.bucket,
                identityJson = erased.identityJson,
                space = erased.space ?: "row",
                anchorWidth = erased.anchorWidth,
                documentId = documentId,
                points = points,
                colorHex = color,
                width = s.width.toDouble(),
            )?.let { DrawnInk(it, erased.identityJson) }
        }
    }

    /** Revert one history entry: produce its inverse to push for redo, and the id
     *  remap for stroke objects the inversion re-created. Null when nothing was
     *  reverted. */
    suspend fun revert(ink: InkDocModel, change: InkChange, documentId: String?): Reverted? =
        when (change) {
            // Revert a draw: erase what it drew.
            is InkChange.Drawn -> change.strokes
                .mapNotNull { drawn ->
                    // Pass the stored identity along with the id.
                    erase(ink, drawn.id, drawn.identityJson)
                }
                .takeIf { it.isNotEmpty() }
                ?.let { Reverted(InkChange.Erased(it), emptyMap()) }
            // Revert an erase: re-ink it. Each comes back under a fresh id.
            is InkChange.Erased -> {
                val renamed = LinkedHashMap<String, String>()
                val reinked = change.strokes.mapNotNull { e ->
                    val n = redraw(ink, e, documentId) ?: return@mapNotNull null
                    // The re-inked stroke gets a new id. The map records old id to new id so later
                    // history entries that still name the old id can be rewritten through
                    // renamed().
                    renamed[e.stroke.id] = n.id
                    n
                }
                // When every redraw fails the whole revert counts as nothing reverted, and no
                // empty Drawn entry is pushed.
                if (reinked.isEmpty()) null else Reverted(InkChange.Drawn(reinked.toMutableList()), renamed)
            }
        }

    /** Remap ids in [change] via [renamed] (stroke-id remap after re-ink). */
    fun renamed(change: InkChange, renamed: Map<String, String>): InkChange {
        // With an empty map the same instance is returned unchanged.
        if (renamed.isEmpty()) return change
        return when (change) {
            is InkChange.Drawn -> InkChange.Drawn(
                change.strokes.mapTo(mutableListOf()) { d -> renamed[d.id]?.let { n -> DrawnInk(n, d.identityJson) } ?: d },
            )
            else -> change
        }
    }
}
