package com.bradania.mendeley.similar

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.PriorityQueue

/**
 * Suggests passages from the library that relate to the reader's own notes: the comments,
 * quotes and highlights of the blocks they asked about.
 */
object ThemeSuggestions {
    /** The lowest score a candidate may have to become a suggestion. */
    const val FLOOR = 0.5f
    /**
     * The most suggestions taken from one paper.
     */
    const val PER_PAPER = 3

    /** The most suggestions a rail holds. */
    const val SHOWN = 8
    /**
     * Only the newest this many asked notes become queries.
     */
    const val NOTES_ASKED = 40

    /** Notes shorter than this, in code points, give no thought to find themes in. */
    const val MIN_CHARS = 8
    /**
     * Notes are cut to this many UTF-16 units.
     */
    const val MAX_CHARS = 1200

    /** How many notes a rail needs before it is offered. */
    const val NOTES_BEFORE_OFFER = 3

    const val CANDIDATES = 96

    /** Dismissals kept; older ones drop off. */
    const val DISMISSED_KEPT = 500

    /** The wait before a pass starts. */
    const val DEBOUNCE_MILLIS = 700L

    /** Where a note came from, so the rail can open it. */
    data class Source(val fileId: String?, val blockId: String?, val page: Int)

    /** A block of the library; only the ones asked about become notes. */
    data class Block(
        val asked: Boolean,
        val comment: String?,
        val quote: String?,
        val body: String,
        val source: Source?,
    )

    /**
     * A note's text, with where it came from when known.
     */
    data class Note(val text: String, val source: Source? = null)

    /** Cuts [text] to at most [chars] UTF-16 units without splitting a surrogate pair. */
    private fun prefix(text: String, chars: Int): String =
        if (text.length <= chars) text
        else text.substring(0, if (Character.isHighSurrogate(text[chars - 1])) chars - 1 else chars)

    /**
     * The newest [NOTES_ASKED] notes asked. A note is the block's comment and quote, or its body
     * when it has neither.
     */
    fun notes(blocks: List<Block>): List<Note> =
        blocks
            .mapNotNull { block ->
                if (!block.asked) return@mapNotNull null
                val parts = listOfNotNull(block.comment, block.quote)
                    .map(String::trim)
                    .filter { it.isNotEmpty() }
                // Comment and quote join with a newline; the body is used only when both are
                // absent or blank.
                val text = if (parts.isEmpty()) block.body.trim() else parts.joinToString("\n")
                // Counted in code points.
                if (text.codePointCount(0, text.length) < MIN_CHARS) return@mapNotNull null
                // The minimum is checked on the whole text before the cut, and the cut is in
                // UTF-16 units.
                Note(prefix(text, MAX_CHARS), block.source)
            }
            .takeLast(NOTES_ASKED)

    /**
     * What the notes already come from: blocks as "fileId:blockId" and pages as "fileId:page".
     * [pick] skips candidates from either.
     */
    data class Sources(val blocks: Set<String>, val pages: Set<String>)

    /** The blocks and pages the given notes come from. */
    fun sources(notes: List<Note>): Sources = Sources(
        notes.mapNotNull { it.source?.let { s -> "${s.fileId ?: return@mapNotNull null}:${s.blockId ?: return@mapNotNull null}" } }.toSet(),
        // A page is recorded even when the block id is unknown.
        notes.mapNotNull { it.source?.let { s -> s.fileId?.let { f -> "$f:${s.page}" } } }.toSet(),
    )

    /** One suggested passage, with the text of the note whose query found it. */
    data class Suggestion(
        val path: String,
        val fileId: String,
        val blockId: String,
        val text: String,
        val page: Int,
        val score: Float,
        val note: String,
    ) { val id: String get() = "$fileId:$blockId" }

    /** Whether suggestions can be shown right now. */
    sealed interface Availability {
        data object Ready : Availability
        data object NeedsModel : Availability
        data class Rebuilding(val done: Int, val total: Int) : Availability
        data object Unavailable : Availability
    }

    /** Ready once at least 90% of the index is built; rebuilding before that. */
    fun availability(engine: Boolean, installed: Boolean, usable: Boolean, done: Int, total: Int): Availability = when {
        // A missing model is reported only when the engine exists, and the model's usability is
        // checked only after it is installed.
        !engine -> Availability.Unavailable
        !installed -> Availability.NeedsModel
        !usable -> Availability.Unavailable
        // The 90% test uses a double, so 9 of 10 is ready and 8 of 10 is not; done must be above
        // zero, so an empty index never reads as ready.
        done > 0 && done >= total * 0.9 -> Availability.Ready
        else -> Availability.Rebuilding(done, total)
    }

    /** What the store card on the rail points at. */
    enum class AIRow { ALL, PASSAGES }
    /**
     * Generative access takes precedence and shows the ALL row; null means there is no store card.
     */
    fun purchaseRow(generative: Boolean, passages: Boolean): AIRow? = when {
        generative -> AIRow.ALL
        passages -> AIRow.PASSAGES
        else -> null
    }

    /** Moves [id] to the end of the dismissed list, keeping the last [DISMISSED_KEPT]; stored one id per line. */
    fun dismissing(list: List<String>, id: String): List<String> = (list.filter { it != id } + id).takeLast(DISMISSED_KEPT)
    /**
     * An empty list is stored as null; decodeDismissed reads null and an empty string alike as no
     * dismissals.
     */
    fun encodeDismissed(list: List<String>): String? = list.takeIf { it.isNotEmpty() }?.joinToString("\n")

    /**
     * The best-scoring candidates that clear [FLOOR], are neither dismissed nor already noted,
     * at most [PER_PAPER] per paper and [SHOWN] in all.
     */
    fun pick(candidates: List<Candidate>, notes: List<Note>, sources: Sources, dismissed: Set<String>): List<Suggestion> {
        val perPaper = HashMap<String, Int>()
        val shown = ArrayList<Suggestion>()
        for (c in candidates.sortedByDescending { it.score }) {
            if (c.score < FLOOR) continue
            val id = "${c.fileId}:${c.blockId}"
            if (id in dismissed || id in sources.blocks) continue
            // Skip passages on a page a note already comes from.
            if ("${c.fileId}:${c.page}" in sources.pages) continue
            val used = perPaper[c.fileId] ?: 0
            if (used >= PER_PAPER) continue
            // Counted only after every skip, so dismissed or noted rows don't use up a paper's
            // share.
            perPaper[c.fileId] = used + 1
            // A query index with no matching note gives an empty note text rather than failing.
            shown += Suggestion(c.path, c.fileId, c.blockId, c.text, c.page, c.score, notes.getOrNull(c.query)?.text.orEmpty())
            if (shown.size == SHOWN) break
        }
        return shown
    }

    /** A scored passage found for one of the notes. */
    data class Candidate(
        val path: String,
        val fileId: String,
        val blockId: String,
        val page: Int,
        val text: String,
        val score: Float,
        /** Which of the queries the passage belongs to, so a note can be shown beside it. */
        val query: Int,
    )

    /** A row kept by [Scan]: its id, its best score and the query that gave it. */
    data class Kept(val rowId: Long, val score: Float, val query: Int)

    /**
     * Keeps the [limit] rows scoring highest against any of the queries, reading each row's
     * vector from little-endian float bytes.
     */
    class Scan(private val queries: List<FloatArray>, private val floor: Float, private val limit: Int) {
        private val dims = queries.firstOrNull()?.size ?: 0
        private val scratch = FloatArray(dims)
        /**
         * Ordered by score, lowest first, so peek is always the weakest kept row; one slot over
         * limit leaves room, and 1 keeps the capacity valid when limit is zero.
         */
        private val best = PriorityQueue<Kept>(limit.coerceAtLeast(1) + 1, compareBy { it.score })

        fun offer(rowId: Long, bytes: ByteArray) {
            // A row whose byte length doesn't match the query size is skipped, as is every row
            // when there are no queries or no room.
            if (dims == 0 || limit <= 0 || bytes.size != dims * Float.SIZE_BYTES) return
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(scratch)
            // Starting at -1 means a row whose every score is below -1 keeps query 0 with score
            // -1.
            var score = -1f
            var query = 0
            for (q in queries.indices) {
                var s = 0f
                val v = queries[q]
                for (i in 0 until dims) s += v[i] * scratch[i]
                // Strictly greater, so on a tie the earlier query is the one credited.
                if (s > score) { score = s; query = q }
            }
            // Below the floor a passage can never be a candidate.
            if (score < floor) return
            when {
                best.size < limit -> best.add(Kept(rowId, score, query))
                // Once full, a row replaces the weakest kept one only when it scores strictly
                // higher, so on a tie the row offered first stays.
                score > best.peek()!!.score -> { best.poll(); best.add(Kept(rowId, score, query)) }
            }
        }

        fun ranked(): List<Kept> = best.sortedByDescending { it.score }
    }

    /**
     * Blank lines are dropped, so the output of encodeDismissed reads back to the same list.
     */
    fun decodeDismissed(text: String?): List<String> = text.orEmpty().split("\n").filter { it.isNotEmpty() }

    /** Caches note vectors per model, keeping the [capacity] most recently used. */
    class NoteVectors(private val capacity: Int = 256) {
        private val kept = object : LinkedHashMap<String, FloatArray>(64, 0.75f, true) {
            // Access order plus this rule drops the least recently used entry once size passes
            // capacity.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FloatArray>) = size > capacity
        }

        /**
         * Vectors in the order of [texts]. Texts not cached yet are embedded once each, duplicates
         * included.
         */
        fun of(model: String, texts: List<String>, embed: (List<String>) -> List<FloatArray>): List<FloatArray> {
            // The cache is locked only to read and to write; embedding runs outside the lock, so
            // two callers may embed the same text and the later write wins.
            val known = synchronized(kept) { texts.map { kept[model.key(it)] } }
            // Distinct, so a text repeated in the list is embedded once and its vector shared.
            val missing = texts.filterIndexed { i, _ -> known[i] == null }.distinct()
            val made = if (missing.isEmpty()) emptyMap() else missing.zip(embed(missing)).toMap()
            synchronized(kept) { for ((text, v) in made) kept[model.key(text)] = v }
            // Every missing text is in made, because embed is expected to return one vector per
            // text in the same order as missing.
            return texts.mapIndexed { i, text -> known[i] ?: made.getValue(text) }
        }

        /**
         * The NUL separator keeps the model and text apart, so one model's key can't match
         * another's.
         */
        private fun String.key(text: String) = "$this\u0000$text"
    }
}
