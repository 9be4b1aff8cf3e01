package com.bradania.zotero.reading

import com.bradania.zotero.ink.InkDocText

/**
 * Navigation entries for strokes the reading ink could not place. Unplaced strokes are
 * clustered per bucket into groups, and each group becomes a note with its page and,
 * where the bucket's evidence still names one, a place near the cluster.
 */
object ReadingUnplacedInk {
    data class Group(
        val bucket: Long,
        val indices: List<Int>,
        val page: Int?,
        val reason: String,
        val anchors: IntRange?
    ) {
        /** The bucket and the first stroke index, or -1 when there is none. */
        val id: String get() = "$bucket:${indices.firstOrNull() ?: -1}"
    }

    data class Note(
        val id: String,
        val bucket: Long,
        val strokeCount: Int,
        val page: Int?,
        /** Words or an equation near the cluster; null when the evidence names neither. */
        val place: Place?
    )

    /** What still names a spot near a cluster. */
    sealed class Place {
        /** The adjacent reading near the cluster, excerpted. */
        data class Words(val text: String) : Place()

        /** The number of the equation near the cluster, or null when it has none. */
        data class Equation(val number: String?) : Place()
    }

    /** How the bucket's evidence classifies the spot a cluster sits by. */
    private enum class Kind {
        TEXT,
        EQUATION,
        CARD,
        TRANSLATION,
        UNKNOWN
    }

    /** Localized strings for the labels. */
    interface Labels {
        val equation: String
        fun page(page: Int): String

        /** Wraps a named place into the full label. */
        fun writtenOn(named: String): String
    }

    /** First strong isolate and pop directional isolate, put around a named place. */
    private const val EMBED_OPEN = "\u2068"
    private const val EMBED_CLOSE = "\u2069"

    /** Excerpt sizes in characters: context before and after the anchors, how far an
     *  edge may move to reach whitespace, the longest excerpt, and the longest head. */
    const val WORDS_BEFORE: Int = 24
    const val WORDS_AFTER: Int = 40
    const val WORDS_REACH: Int = 12
    const val WORDS_LIMIT: Int = 96
    const val HEAD_LIMIT: Int = 72
    const val CLUSTER_RADIUS: Int = 60

    fun groups(
        unplaced: List<ReadingInkPlacement.Unplaced>,
        clusterRadius: Int = CLUSTER_RADIUS
    ): List<Group> {
        val out = ArrayList<Group>()
        for ((bucket, strokes) in unplaced.groupBy { it.bucket }.toSortedMap()) {
            // Anchored strokes chain together while consecutive anchors stay within
            // clusterRadius of each other.
            var chain = ArrayList<ReadingInkPlacement.Unplaced>()
            for (stroke in strokes.filter { it.anchor != null }
                .sortedWith(
                    compareBy<ReadingInkPlacement.Unplaced> { it.anchor }
                        .thenBy { it.index }
                )) {
                val last = chain.lastOrNull()
                // Only the gap to the previous stroke counts, so a chain can span far more than
                // clusterRadius in total.
                if (last != null && stroke.anchor!! - last.anchor!! > clusterRadius) {
                    addGroup(out, bucket, chain)
                    chain = ArrayList()
                }
                chain.add(stroke)
            }
            // Flushes the final chain; an empty chain adds nothing because addGroup returns on no
            // members.
            addGroup(out, bucket, chain)
            // Unanchored strokes of a bucket form one group of their own.
            addGroup(
                out,
                bucket,
                strokes.filter { it.anchor == null }
                    .sortedBy { it.index }
            )
        }
        // Groups without a page sort last; within a bucket anchored groups precede the unanchored
        // one.
        return out.sortedWith(
            compareBy<Group> { it.page ?: Int.MAX_VALUE }
                .thenBy { it.bucket }
                .thenBy { it.anchors?.first ?: Int.MAX_VALUE }
                .thenBy { it.indices.firstOrNull() ?: 0 }
        )
    }

    private fun addGroup(out: ArrayList<Group>, bucket: Long, members: List<ReadingInkPlacement.Unplaced>) {
        // The page and reason of the group come from its first member only.
        val first = members.firstOrNull() ?: return
        val anchors = members.mapNotNull { it.anchor }
        out.add(
            Group(
                bucket = bucket,
                indices = members.map { it.index }.sorted(),
                page = first.page,
                reason = first.reason,
                anchors = if (anchors.isEmpty()) null else anchors.min()..anchors.max()
            )
        )
    }

    fun notes(result: ReadingInkPlacement.Result): List<Note> =
        groups(result.unplaced).map { group ->
            Note(
                id = group.id,
                bucket = group.bucket,
                strokeCount = group.indices.size,
                page = group.page,
                place = place(
                    group,
                    result.evidence[group.bucket],
                    result.rowOfBucket[group.bucket]
                )
            )
        }

    /**
     * Where this cluster stands, read from the bucket's basis and identity evidence and,
     * for equations and captions, from the reading row of the bucket.
     */
    internal fun place(
        group: Group,
        evidence: ReadingInkPlacement.BucketEvidence?,
        row: ReadingItem?
    ): Place? {
        // Unparseable or non-object evidence is treated as absent instead of failing the note.
        val basis = runCatching {
            evidence?.basis?.let { InkDocText.parse(it.getJson().toByteArray(Charsets.UTF_8)) as? Map<*, *> }
        }.getOrNull()
        val identity = runCatching {
            evidence?.identityJson?.let { InkDocText.parse(it.toByteArray(Charsets.UTF_8)) as? Map<*, *> }
        }.getOrNull()
        // The identity's own kind takes priority over the kind nested in the basis.
        val locatorKind = (identity?.get("kind") as? String)
            ?: ((basis?.get("identity") as? Map<*, *>)?.get("kind") as? String)
        // A moved basis contributes no text.
        val floorText = basis?.takeIf { it["source"] != "moved" }?.get("text") as? String
        // Display-form text is not indexed by anchors, so it cannot be excerpted around them.
        val blobText = floorText?.takeIf { basis?.get("textForm") != "display" }
        // A locator kind decides first; the basis kind is only consulted when the locator names
        // nothing recognized.
        val kind = when {
            locatorKind == "eq" -> Kind.EQUATION
            locatorKind == "fig" || locatorKind == "tbl" -> Kind.CARD
            locatorKind == "tr" -> Kind.TRANSLATION
            locatorKind != null && ReadingInkPlacement.isTextKind(locatorKind) -> Kind.TEXT
            else -> when (basis?.get("kind")) {
                "equation" -> Kind.EQUATION
                "figure", "table", "caption" -> Kind.CARD
                "paragraph", "reference", "heading" -> Kind.TEXT
                else -> if (basis?.get("region") != null) Kind.CARD else Kind.UNKNOWN
            }
        }
        return when (kind) {
            // Translations get no place.
            Kind.TRANSLATION -> null
            Kind.EQUATION -> Place.Equation(row?.equationNumber)
            // Figures and tables are named by their caption, else by the head of the floor text.
            Kind.CARD -> (row?.captionText ?: floorText)?.let { head(it) }?.let { Place.Words(it) }
            Kind.TEXT, Kind.UNKNOWN -> {
                // Text places need indexed text; display-form or moved bases yield no place here.
                if (blobText == null) return null
                (group.anchors?.let { words(blobText, it) ?: head(blobText) } ?: head(blobText))
                    ?.let { Place.Words(it) }
            }
        }
    }

    /**
     * The text around one anchor interval, with edges snapped outward to nearby
     * whitespace and whitespace runs collapsed.
     */
    fun words(text: String, anchors: IntRange): String? {
        if (text.isEmpty()) return null
        // Anchors past the text are pulled onto its last char, so an out-of-range interval still
        // yields the text's tail.
        val start = anchors.first.coerceIn(0, text.length - 1)
        // An interval whose last is below first collapses to the single position start.
        val end = anchors.last.coerceAtLeast(start).coerceIn(0, text.length - 1)
        val fromTarget = (start - WORDS_BEFORE).coerceAtLeast(0)
        val toTarget = (end + 1 + WORDS_AFTER).coerceAtMost(text.length)
        // Both edges snap to whitespace, but only within WORDS_REACH; otherwise they stay.
        var fromPos = fromTarget
        // For example, with start 30 the target is 6; the edge may move back to index 0 at most,
        // since the walk stops at 0 or after 12 steps.
        while (fromPos > 0 && !text[fromPos - 1].isWhitespace() && fromTarget - fromPos < WORDS_REACH) fromPos--
        if (fromPos > 0 && !text[fromPos - 1].isWhitespace()) fromPos = fromTarget
        var toPos = toTarget
        // The end edge moves forward at most WORDS_REACH chars looking for whitespace.
        while (toPos < text.length && !text[toPos].isWhitespace() && toPos - toTarget < WORDS_REACH) toPos++
        if (toPos < text.length && !text[toPos].isWhitespace()) toPos = toTarget
        // The excerpt is capped even when that cuts inside a word; the ellipses show the cut.
        if (toPos - fromPos > WORDS_LIMIT) toPos = fromPos + WORDS_LIMIT
        return piece(text, fromPos, toPos)
    }

    fun head(text: String): String? {
        if (text.length <= HEAD_LIMIT) return piece(text, 0, text.length)
        var cut = HEAD_LIMIT
        // The head cut walks back at most WORDS_REACH chars to whitespace; text[HEAD_LIMIT] is in
        // range because text is longer than HEAD_LIMIT.
        while (cut > 0 && !text[cut].isWhitespace() && HEAD_LIMIT - cut < WORDS_REACH) cut--
        if (!text[cut].isWhitespace()) cut = HEAD_LIMIT
        return piece(text, 0, cut)
    }

    private fun piece(text: String, from: Int, to: Int): String? {
        // An empty or inverted range gives no excerpt.
        if (to <= from) return null
        // Never split a surrogate pair when cutting at an arbitrary char position.
        val safeFrom = if (from in 1..< text.length && text[from].isLowSurrogate() && text[from - 1].isHighSurrogate()) from - 1 else from
        // The end moves forward past a low surrogate so the pair stays whole, which may lengthen
        // the excerpt by one char.
        val safeTo = if (to < text.length && to > 0 && text[to].isLowSurrogate() && text[to - 1].isHighSurrogate()) to + 1 else to
        val body = text.substring(safeFrom, safeTo).split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // A range holding only whitespace gives no excerpt.
        if (body.isEmpty()) return null
        // Ellipses mark only sides that were cut; an excerpt reaching both ends of the text has
        // none.
        return (if (safeFrom > 0) "…" else "") + body + (if (safeTo < text.length) "…" else "")
    }

    /** The note's page as the labels print it, or null without a page. */
    fun pageLabel(note: Note, labels: Labels): String? =
        note.page?.let { labels.page(it) }

    fun placeLabel(note: Note, labels: Labels): String? = note.place?.let {
        val named = when (it) {
            is Place.Words -> it.text
            is Place.Equation ->
                it.number?.let { n -> "${labels.equation} $n" } ?: labels.equation
        }
        // Isolated so the place's own text direction does not disturb the surrounding label.
        labels.writtenOn(EMBED_OPEN + named + EMBED_CLOSE)
    }

    fun pdfPageIndex(note: Note): Int? =
        // Note pages are 1-based; a page below 1 has no PDF page index.
        note.page?.takeIf { it >= 1 }?.let { it - 1 }
}
