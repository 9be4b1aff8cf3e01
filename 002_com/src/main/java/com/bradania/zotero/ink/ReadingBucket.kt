package com.bradania.zotero.ink

/**
 * A group of strokes with the space they are stored in. [storedElsewhere]
 * maps stroke ids to the part they are stored in instead, and [drawnAs]
 * maps stroke ids to the stroke that is drawn for them.
 */
data class ReadingBucket(
    val bucket: Long,
    val space: String?,
    val anchorWidth: Double?,
    val strokes: List<StoredStroke>,
    val storedElsewhere: Map<String, ReadingInkPart> = emptyMap(),
    val drawnAs: Map<String, StoredStroke> = emptyMap(),
) {
    /** The stroke recorded for [stroke] in [drawnAs], or [stroke] itself. */
    fun drawn(stroke: StoredStroke): StoredStroke = drawnAs[stroke.id] ?: stroke

    /** The space of the part [strokeId] is stored in, or [space] when it has no such part. */
    fun spaceOf(strokeId: String): String? {
        // A stroke listed in storedElsewhere takes that part's space even when it is null, rather
        // than falling back to the bucket's own space.
        val part = storedElsewhere[strokeId] ?: return space
        return part.space
    }
}
