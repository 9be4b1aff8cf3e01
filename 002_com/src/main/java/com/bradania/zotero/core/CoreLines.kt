package com.bradania.zotero.core

import com.bradania.zotero.reading.LineUnits
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/**
 * A handle to one extract of the document's lines held by the core, queried in place until
 * [close].
 */
class CoreLines internal constructor(private var handle: Long) : Closeable {

    /**
     * Both counters rise only for a handle the constructor receives; restate builds one only for a
     * positive handle.
     */
    init {
        open.incrementAndGet()
        opened.incrementAndGet()
    }

    /** How many lines the document has. Zero once closed. */
    val count: Int
        /**
         * A negative count from the core is reported as zero.
         */
        @Synchronized get() = if (handle == 0L) 0 else BradaniaCore.linesCount(handle).coerceAtLeast(0)

    /** One line's adapter inputs, read out of the extract in place. `null` once closed. */
    @Synchronized
    fun units(row: Int): LineUnits? {
        // The core is never asked for a negative row; the upper bound is left to the core.
        if (handle == 0L || row < 0) return null
        val bytes = BradaniaCore.linesUnits(handle, row) ?: return null
        return LineUnits.decode(bytes)
    }

    /**
     * Every line's units, read in bulk [UNITS_RUN] rows at a time off the live extract. `null`
     * once closed, and on any read that does not decode cleanly, whole.
     */
    @Synchronized
    fun allUnits(): List<LineUnits>? {
        if (handle == 0L) return null
        val count = BradaniaCore.linesCount(handle)
        // A negative count from the core is treated as a failed read, not as an empty document.
        if (count < 0) return null
        val out = ArrayList<LineUnits>(count)
        var first = 0
        while (first < count) {
            // Each run is capped at UNITS_RUN rows. For example, 2500 lines are read as runs of
            // 1024, 1024 and 452.
            val rows = minOf(UNITS_RUN, count - first)
            val bytes = BradaniaCore.linesUnitsRange(handle, first, rows) ?: return null
            // magic u32 | first u32 | count u32, then records of 16 bytes + 40 per unit
            val header = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The header must echo the requested start row and row count; a run answering for
            // different rows is rejected instead of being spliced in at the wrong place.
            if (bytes.size < 12 || header.getInt(0) != 0x31564C52 || header.getInt(4) != first
                || header.getInt(8) != rows
            ) return null
            var at = 12
            repeat(rows) {
                // The 16-byte head must fit before its count is read, and the whole record must
                // fit before it is decoded; any overrun rejects the entire result instead of
                // returning a partial list.
                if (at + 16 > bytes.size) return null
                // Each record's unit count is read from byte 8 of its 16-byte head; a negative
                // count is taken as zero, so the record size is never below 16. For example, a
                // count of 3 gives 16 + 3 * 40 = 136 bytes.
                val size = 16 + maxOf(header.getInt(at + 8), 0) * 40
                if (at + size > bytes.size) return null
                out.add(LineUnits.decode(bytes, at, size) ?: return null)
                at += size
            }
            // Trailing bytes after the last record also fail the read, so every run must be
            // consumed exactly.
            if (at != bytes.size) return null
            first += rows
        }
        return out
    }

    /**
     * Ask the open extract one question and get its one int back. `-1` once the extract is
     * closed. The lock is held for the call, so a close can never free the handle out from
     * under it.
     */
    @Synchronized
    fun call(predicate: Int, vararg args: Int): Int =
        if (handle == 0L) -1 else BradaniaCore.linesCall(handle, predicate, args)

    /** [call] for the shapes that also take reals; `NaN` once closed. */
    @Synchronized
    fun callF64(predicate: Int, args: IntArray, reals: DoubleArray = NO_REALS): Double =
        if (handle == 0L) Double.NaN else BradaniaCore.linesCallF64(handle, predicate, args, reals)

    /** The spacing query's answer. `null` once closed or when the bytes don't decode. */
    @Synchronized
    fun spacing(codes: IntArray): Map<Float, Double>? {
        if (handle == 0L) return null
        val b = BradaniaCore.linesSpacing(handle, codes) ?: return null
        val w = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        if (b.size < 8 || w.getInt(0) != 0x31534C52) return null
        val n = w.getInt(4)
        // Each entry is two 8-byte doubles, so exactly 8 + n * 16 bytes must arrive. The key is
        // narrowed to Float, so keys that collide after narrowing overwrite one another and the
        // later value wins.
        if (n < 0 || b.size != 8 + n * 16) return null
        val out = LinkedHashMap<Float, Double>()
        var p = 8
        repeat(n) {
            out[java.lang.Double.longBitsToDouble(w.getLong(p)).toFloat()] =
                java.lang.Double.longBitsToDouble(w.getLong(p + 8))
            p += 16
        }
        return out
    }

    /**
     * The row list a row predicate answers with. `null` once the extract is closed or the
     * bytes don't decode: a count-prefixed list of fixed-width int rows.
     */
    @Synchronized
    fun callRows(predicate: Int, args: IntArray): IntArray? {
        if (handle == 0L) return null
        val b = BradaniaCore.linesCallRows(handle, predicate, args) ?: return null
        val w = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        if (b.size < 8 || w.getInt(0) != 0x31494C52) return null
        val n = w.getInt(4)
        // Each row is one 4-byte int, so the size must be exactly 8 + n * 4.
        if (n < 0 || b.size != 8 + n * 4) return null
        return IntArray(n) { w.getInt(8 + it * 4) }
    }

    /**
     * The running header and footer bands the core learns from the lines, in one call.
     *
     * @return the decoded bands, or `null` when the extract is closed or the core gave no
     *   answer.
     */
    @Synchronized
    fun learnBands(args: IntArray): Bands? {
        if (handle == 0L) return null
        val bytes = BradaniaCore.linesLearnBands(handle, args) ?: return null
        return Bands.decode(bytes)
    }

    /**
     * The display pass for the lines, read back as one answer from the extract. `null` once
     * the extract is closed or the core gave no answer.
     *
     * @param bodySize the document's body size, passed through to the core.
     */
    @Synchronized
    fun markPieces(args: IntArray, bodySize: Double): Pieces? {
        if (handle == 0L) return null
        val bytes = BradaniaCore.linesMarkPieces(handle, args, bodySize) ?: return null
        return Pieces.decode(bytes)
    }

    /** Frees the extract once; later closes do nothing. */
    @Synchronized
    override fun close() {
        // The handle is zeroed only after the core frees it, and the lock keeps every query from
        // running in between. A second close finds zero and returns early, so the open count drops
        // once per extract.
        val spent = handle
        if (spent == 0L) return
        BradaniaCore.linesClose(spent)
        handle = 0L
        // Only the open count balances; the opened count only grows.
        open.decrementAndGet()
    }

    /**
     * The margin bands, decoded. [reachHead] and [reachFoot] hold one value per line.
     */
    class Bands(
        /** null when the core sent no value. */
        val head: Double?,
        val foot: Double?,
        val headPages: List<Int>,
        val footPages: List<Int>,
        val rows: List<Row>,
        val reachHead: DoubleArray,
        val reachFoot: DoubleArray,
    ) {
        class Row(val top: Double, val pages: Int, val atHead: Boolean, val text: String)

        companion object {
            fun decode(bytes: ByteArray): Bands {
                val buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                // The buffer reads throw when the bytes run short, and a wrong magic throws here;
                // neither case returns null.
                check(buffer.int == 0x31424C52) { "no margin bands in the core's answer" }
                // NaN stands for an absent value
                fun optional(value: Double) = if (value.isNaN()) null else value
                val head = optional(buffer.double)
                val foot = optional(buffer.double)
                val headPages = List(buffer.int) { buffer.int }
                val footPages = List(buffer.int) { buffer.int }
                val rows = List(buffer.int) {
                    val top = buffer.double
                    val pages = buffer.int
                    val atHead = buffer.int != 0
                    val bytes = ByteArray(buffer.int).also { buffer.get(it) }
                    Row(top, pages, atHead, String(bytes, Charsets.UTF_8))
                }
                // There is one reachHead and reachFoot pair per line, interleaved on the wire as
                // head then foot.
                val lines = buffer.int
                val reachHead = DoubleArray(lines); val reachFoot = DoubleArray(lines)
                for (line in 0 until lines) { reachHead[line] = buffer.double; reachFoot[line] = buffer.double }
                return Bands(head, foot, headPages, footPages, rows, reachHead, reachFoot)
            }
        }
    }

    /**
     * One book's display pass, one entry per line in every array.
     */
    class Pieces(
        val indent: DoubleArray,
        val width: DoubleArray,
        val flags: IntArray,
        val cluster: IntArray,
        val stacked: IntArray,
        val owner: IntArray,
        val verbatim: LongArray,
    ) {
        /** How many lines the pass covers. */
        val count get() = flags.size

        companion object {
            const val INLINE_TAIL = 1
            const val EQUATION_CLUSTER = 2
            const val STACKED_ROW = 4
            const val OWNER_ROW = 8
            const val VERBATIM_RUN = 16

            fun decode(bytes: ByteArray): Pieces {
                val buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                // Each line takes 8 + 8 + 4 * 5 + 8 = 44 bytes after the count.
                check(buffer.int == 0x31504C52) { "no display pass in the core's answer" }
                val count = buffer.int
                val result = Pieces(
                    DoubleArray(count), DoubleArray(count), IntArray(count), IntArray(count),
                    IntArray(count), IntArray(count), LongArray(count),
                )
                // The fields are read in wire order, and changing that order misreads every line
                // after the first.
                for (line in 0 until count) {
                    result.indent[line] = buffer.double; result.width[line] = buffer.double
                    result.flags[line] = buffer.int; result.cluster[line] = buffer.int
                    result.stacked[line] = buffer.int
                    result.owner[line] = buffer.int
                    result.verbatim[line] = buffer.long
                }
                return result
            }
        }
    }

    companion object {
        /** How many lines one bulk units read carries, at most. */
        const val UNITS_RUN = 1024

        /** Extracts open right now in this process. */
        val openCount: Int get() = open.get()
        /** Extracts opened so far in this process. */
        val openedCount: Int get() = opened.get()

        private val open = AtomicInteger()
        private val opened = AtomicInteger()

        /**
         * Restate an extract and hand back the replacement, or null when the core's entry
         * points are missing, the source is already closed, or the core refuses.
         */
        fun restate(source: CoreLines?, table: ByteArray): CoreLines? {
            if (!CoreEntryPoints.present) return null
            // The handle is read and restated under the source's lock, so a concurrent close
            // cannot free it while the core is still using it.
            // A closed source gives null instead of being restated from scratch; only a null
            // source passes 0 to the core.
            val handle = if (source == null) BradaniaCore.linesRestate(0L, table) else synchronized(source) {
                val inner = source.handle
                if (inner == 0L) return null
                BradaniaCore.linesRestate(inner, table)
            }
            // Only a positive handle counts as success; zero and negative values mean the core
            // refused.
            return if (handle > 0) CoreLines(handle) else null
        }

        /**
         * Marshals pages into one int array: the page count, then for each page its size
         * followed by each item's row.
         */
        fun <T> pagesArgs(pages: List<List<T>>, row: (T) -> Int): IntArray {
            // The array holds one slot for the page count, one size per page, and one per item.
            // For example, pages of 2 and 3 items give 1 + 2 + 5 = 8 ints.
            val out = IntArray(1 + pages.size + pages.sumOf { it.size })
            var i = 0
            out[i++] = pages.size
            for (page in pages) {
                out[i++] = page.size
                for (x in page) out[i++] = row(x)
            }
            return out
        }

        private val NO_REALS = DoubleArray(0)
    }
}
