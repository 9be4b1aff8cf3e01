package com.bradania.mendeley.mendeley

import com.bradania.mendeley.util.millisFromIso
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import org.json.JSONObject

/**
 * Turns the annotation JSON answered by [MendeleyAnnotationSource] into
 * `MendeleyAnnotationRow`s and performs one sync against the store.
 *
 * First sync is a whole baseline read; every later one is `deleted-since`
 * plus a `modified-since` delta, falling back to a whole read when the
 * deletion probe fails and the last whole read is old enough.
 */
object MendeleyAnnotationMirror {

    /** Minimum gap between two reads of the same key, enforced by [throttle]. */
    const val READ_INTERVAL_MILLIS = 60_000L

    /**
     * Minimum gap between whole-library re-reads taken when the `deleted-since`
     * probe fails.
     */
    const val WHOLE_READ_INTERVAL_MILLIS = 60 * 60_000L

    /** Opaque ARGB color used when an annotation carries none. */
    const val DEFAULT_COLOR = -6656

    val throttle = ReadThrottle(READ_INTERVAL_MILLIS)

    private val TYPES = setOf(
        "highlight",
        "underline",
        "sticky_note",
        "note",
    )

    /** HTML tags that may appear in annotation text. */
    private val MARKUP = Regex(
        "</?(?:p|br|div|span|b|i|u|em|strong|ul|ol|li|h[1-6]|a|font|sup|sub|blockquote)\\b[^>]*>",
        RegexOption.IGNORE_CASE,
    )
    private val BREAK = Regex("<br\\s*/?>|</p>|</div>|</li>", RegexOption.IGNORE_CASE)

    /**
     * An empty group id is treated like null and maps to the personal library.
     */
    fun libraryKey(groupId: String?): String = groupId?.takeIf { it.isNotEmpty() }?.let { "group:$it" } ?: "personal"

    /**
     * Syncs one library into [store]. Returns whether the stored rows changed.
     */
    suspend fun refresh(
        source: MendeleyAnnotationSource,
        library: String,
        groupId: String?,
        store: MendeleyAnnotationStore,
        now: () -> String = { Instant.now().toString() },
    ): Boolean {
        val cursor = store.cursor(library)
        // This is taken before any read and stored as the new cursor, so anything changed while
        // this sync runs is listed again by the next delta.
        val startedAt = now()
        if (cursor != null) {
            // null = the source could not say what is gone since the cursor.
            val deleted = try {
                source.deletedSince(cursor, groupId)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                null
            }
            // A failed probe falls back to a whole read once the last one is old enough.
            val wholeIsDue = deleted == null &&
                (millisFromIso(startedAt) ?: 0L) - (millisFromIso(store.listedWholeAt(library)) ?: 0L) >= WHOLE_READ_INTERVAL_MILLIS
            // An unparsable or missing `listedWholeAt` counts as 0, so a failed probe with no
            // recorded whole read always triggers one.
            if (!wholeIsDue) {
                val listed = source.annotations(modifiedSinceIso = cursor, groupId = groupId)
                val rows = listed.mapNotNull { row(it) }
                val kept = rows.mapTo(HashSet()) { it.id }
                // Listed ids that produced no row are removed from the store.
                val wordless = listed.mapNotNull { it.optString("id").ifEmpty { null } }.filterNot(kept::contains)
                val removed = deleted.orEmpty() + wordless
                // This is read before `apply`, so the result compares the removed ids against the
                // rows that existed before this sync.
                val anchored = store.rows(library).mapTo(HashSet()) { it.id }
                store.apply(
                    library = library,
                    rows = rows,
                    removedIds = removed,
                    replacing = false,
                    cursor = startedAt,
                )
                // Ids removed that were never stored do not count as a change. For example, a
                // `deleted-since` list naming only unknown ids returns false when no rows are
                // listed.
                return rows.isNotEmpty() || removed.any { it in anchored }
            }
        }
        val before = store.rows(library).toSet()
        val rows = source.annotations(modifiedSinceIso = null, groupId = groupId).mapNotNull { row(it) }
        // A baseline replaces every row of the library.
        store.apply(library = library, rows = rows, removedIds = emptyList(), replacing = true, cursor = startedAt)
        // The comparison is by set equality of rows, so a baseline that returns the same rows in a
        // different order reports no change.
        return rows.toSet() != before
    }

    private class Box(
        val page: Int,
        val x1: Double,
        val y1: Double,
        val x2: Double,
        val y2: Double,
    ) {
        /**
         * A box wider or taller than 1 unit is an area. A near-point box, such as a note pin, is
         * not.
         */
        fun isArea(): Boolean = abs(x1 - x2) > 1.0 || abs(y1 - y2) > 1.0
    }

    fun row(item: JSONObject): MendeleyAnnotationRow? {
        // `return` inside `ifEmpty` leaves `row` itself, so a missing id or document id drops the
        // whole annotation.
        val id = item.optString("id").ifEmpty { return null }
        val documentId = item.optString("document_id").ifEmpty { return null }
        val type = item.optString("type").lowercase(Locale.ROOT)
        if (type !in TYPES) return null
        // Annotations without readable text are skipped.
        val text = plainWords(if (item.isNull("text")) null else item.optString("text")) ?: return null

        val positions = item.optJSONArray("positions")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.orEmpty()
        val boxes = positions.mapNotNull { position ->
            val topLeft = position.optJSONObject("top_left") ?: return@mapNotNull null
            val bottomRight = position.optJSONObject("bottom_right") ?: return@mapNotNull null
            // Pages below 1 are clamped to 1.
            Box(
                position.optInt("page", 1).coerceAtLeast(1),
                topLeft.optDouble("x", 0.0),
                topLeft.optDouble("y", 0.0),
                bottomRight.optDouble("x", 0.0),
                bottomRight.optDouble("y", 0.0),
            )
        }

        // Underlines stay underlines; anything with an area box, or typed as a
        // highlight, becomes a highlight; the rest are sticky notes.
        val kind = when {
            type == "underline" -> "underline"
            // This check comes before the type check, so a sticky note with an area box is stored
            // as a highlight.
            boxes.any { it.isArea() } -> "highlight"
            type == "highlight" -> "highlight"
            else -> "sticky_note"
        }
        // The first page the annotation touches, 1 when it has no boxes.
        val page = boxes.minOfOrNull { it.page } ?: 1

        // ARGB with alpha forced opaque.
        val color = item.optJSONObject("color")?.let { colorObject ->
            (0xFF000000).toInt() or
                (colorObject.optInt("r").coerceIn(0, 255) shl 16) or
                (colorObject.optInt("g").coerceIn(0, 255) shl 8) or
                // Each channel is clamped to 0..255. For example, r=255, g=128, b=0 gives
                // 0xFFFF8000.
                colorObject.optInt("b").coerceIn(0, 255)
        } ?: DEFAULT_COLOR

        return MendeleyAnnotationRow(
            id = id,
            documentId = documentId,
            filehash = item.optString("filehash").ifEmpty { null },
            kind = kind,
            page = page,
            text = text,
            colorArgb = color,
            // Largest y among the boxes on that page, 0.0 when there are none.
            top = boxes.filter { it.page == page }.maxOfOrNull { maxOf(it.y1, it.y2) } ?: 0.0,
        )
    }

    /**
     * Strips known HTML markup and common entities from [text]; returns null
     * when nothing but whitespace remains.
     */
    internal fun plainWords(text: String?): String? {
        if (text.isNullOrBlank()) return null
        // Text with no recognised tag keeps its entities as they are. Only marked-up text is
        // decoded.
        val plain = if (!MARKUP.containsMatchIn(text)) {
            text
        } else {
            // Break tags become newlines before `MARKUP` deletes all tags, or the line breaks
            // would be lost. `&amp;` is decoded last so that "&amp;lt;" becomes "&lt;" rather than
            // "<".
            MARKUP.replace(BREAK.replace(text, "\n"), "")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&")
        }
        return plain.trim().ifEmpty { null }
    }

    /**
     * Allows at most one start per key within [intervalMillis].
     */
    class ReadThrottle(private val intervalMillis: Long) {
        private val last = HashMap<String, Long>()

        @Synchronized
        fun tryStart(key: String, nowMillis: Long): Boolean {
            val previous = last[key]
            // The first call for a key always starts. A clock that moves backwards gives a
            // negative gap, which is below the interval, so that call is refused.
            if (previous != null && nowMillis - previous < intervalMillis) return false
            last[key] = nowMillis
            return true
        }
    }
}
