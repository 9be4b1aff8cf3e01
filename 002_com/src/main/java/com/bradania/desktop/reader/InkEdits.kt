package com.bradania.desktop.reader

import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.wireColor
import com.bradania.mendeley.reading.ReadingInkResolver
import com.bradania.mendeley.reading.ReadingInkSpace
import com.bradania.zotero.reading.ReadingInkStart

/**
 * Ink edit mechanics (erase / redraw) and the undo inverse built on them.
 */
object InkEdits {
    /**
     * Erase one stroke by id. Returns what was erased, or null if nothing was erased. A reading
     * stroke is only erased when [reading] is given, since its redraw needs an identity.
     */
    suspend fun erase(
        ink: InkDocModel,
        id: String,
        reading: ((InkDocModel) -> ReadingInkStart.Start)? = null,
    ): ErasedInk? {
        // Page strokes are tried first; a page stroke never needs [reading] to be erased.
        ink.removeStroke(id)?.let { return ErasedInk.Page(it.pageIndex, it.stroke) }
        val bucket = ink.readingBuckets().values.firstOrNull { b -> b.strokes.any { s -> s.id == id } }
            ?: return null
        // Don't erase what we can't re-draw on undo: a bucket with an unknown space label stays
        // untouched rather than being erased with a redraw it can never get back.
        if (reading == null || ReadingInkSpace.isUnknownLabel(bucket.space)) return null
        val stroke = bucket.strokes.first { s -> s.id == id }
        // Anchor a later redraw to what was erased: a written bucket keeps its own identity and
        // basis; otherwise both come from [reading].
        val written = ink.writtenReadingBucket(bucket.bucket)
        // A written bucket without an identity falls back to [reading] for both values, so its own
        // basis is not kept alone.
        val (identityJson, basisJson) = written?.identity?.let { it to written.basisIdentity } ?: run {
            val start = reading(ink)
            start.identityJson to start.basisJson
        }
        val before = ink.doc
        ink.removeReadingStroke(id)
        // The document is unchanged, so nothing was removed.
        if (ink.doc === before) return null
        return ErasedInk.Reading(bucket.bucket, bucket.space, bucket.anchorWidth, identityJson, stroke, basisJson)
    }

    /** The inverse change, and the old id → new id mapping of the strokes it re-created. */
    class Reverted(val inverse: InkChange, val renamed: Map<String, String>)

    /**
     * Re-draw a previously erased stroke with the erased identity and basis. Returns null if the
     * stroke could not be added.
     */
    suspend fun redraw(
        ink: InkDocModel,
        erased: ErasedInk,
        documentId: String?,
    ): DrawnInk? {
        val points = erased.stroke.let { s ->
            ReadingInkResolver.toInkPoints(
                s.points,
                s.points.indices.map { s.times.getOrNull(it) ?: (it * 0.01f) },
                s.pressures,
            )
        }
        val wire = wireColor(erased.stroke.colorArgb)
        val width = erased.stroke.width.toDouble()
        return when (erased) {
            is ErasedInk.Page -> ink.addStroke(erased.pageIndex, documentId, points, wire, width)
                ?.let { DrawnInk(it) }
            is ErasedInk.Reading -> ink.addReadingStroke(
                erased.bucket, erased.identityJson,
                erased.space ?: "row", erased.anchorWidth,
                documentId, points, wire, width, erased.basisJson,
            )?.let { DrawnInk(it, erased.identityJson) }
        }
    }

    /**
     * The inverse of one change: a draw's inverse erases the strokes it drew; an erase's re-draws
     * what it removed. Returns null if nothing could be reverted.
     */
    suspend fun revert(
        ink: InkDocModel,
        change: InkChange,
        documentId: String?,
    ): Reverted? = when (change) {
        is InkChange.Drawn -> {
            val erased = ArrayList<ErasedInk>()
            for (drawn in change.strokes) {
                // A reading stroke carries its write-time identity; hand it to erase so the
                // redraw can reuse it.
                val owns = drawn.identityJson?.let { identity -> { _: InkDocModel -> ReadingInkStart.Start(identity, null) } }
                erase(ink, drawn.id, owns)?.let { erased += it }
            }
            // The inverse of a draw re-creates strokes under new ids, but that mapping only comes
            // back when the resulting erase is reverted.
            if (erased.isEmpty()) null else Reverted(InkChange.Erased(erased), emptyMap())
        }
        is InkChange.Erased -> {
            val drawn = ArrayList<DrawnInk>()
            val renamed = LinkedHashMap<String, String>()
            for (item in change.strokes) {
                redraw(ink, item, documentId)?.let { new ->
                    drawn += new
                    // The redrawn stroke gets a new id; the mapping lets later entries in a
                    // history still point at it.
                    renamed[item.stroke.id] = new.id
                }
            }
            // Strokes that failed to redraw are dropped silently; only a total failure yields
            // null.
            if (drawn.isEmpty()) null else Reverted(InkChange.Drawn(drawn), renamed)
        }
    }

    /** Rewrite the targets of [renamed] within [change] to their re-created ids (see [Reverted]). */
    fun renamed(change: InkChange, renamed: Map<String, String>): InkChange {
        if (renamed.isEmpty()) return change
        return when (change) {
            is InkChange.Erased -> change
            is InkChange.Drawn -> InkChange.Drawn(change.strokes.map { s -> renamed[s.id]?.let { DrawnInk(it, s.identityJson) } ?: s }.toMutableList())
        }
    }
}
