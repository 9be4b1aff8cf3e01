package com.bradania.mendeley.update

/**
 * The ledger a resumable download keeps beside its partial file: one done bit
 * per piece. Encodes to and decodes from a small `key=value` text. Plain Kotlin
 * like `PieceRules`.
 */
class PieceState(
    /** The ETag the pieces were fetched under, or null when none is known. */
    val etag: String?,
    val total: Long,
    val chunk: Long,
    val done: BooleanArray,
) {
    /**
     * The multiply runs in Long because chunk is Long, so offsets past 2 GB don't overflow Int.
     */
    fun startOf(i: Int) = i * chunk
    /**
     * Only the final piece can come out short; with total 9 MB and chunk 4 MB, piece 2 is 1 MB.
     */
    fun sizeOf(i: Int) = minOf(chunk, total - startOf(i))

    /** Bytes of the pieces marked done. */
    fun doneBytes(): Long = done.indices.sumOf { if (done[it]) sizeOf(it) else 0L }

    /**
     * Indices of pieces not yet done, in ascending order; empty once the download is complete.
     */
    fun missing(): List<Int> = done.indices.filterNot(done::get)

    /** This ledger may resume exactly this download: the file must name the
     *  same entity (size + tag) and be sliced the same way. */
    fun matches(total: Long, etag: String?, pieceBytes: Long): Boolean =
        this.total == total && PieceRules.sameTag(PieceRules.tagOf(this.etag), etag) && chunk == pieceBytes

    /**
     * Any null etag is written as an empty value, which decode reads back as null.
     */
    fun encode(): String = buildString {
        append("etag=").append(etag ?: "").append('\n')
        append("total=").append(total).append('\n')
        append("chunk=").append(chunk).append('\n')
        append("done=")
        done.forEach { append(if (it) '1' else '0') }
        append('\n')
    }

    companion object {
        /**
         * A fresh ledger with every piece still pending.
         */
        fun begun(etag: String?, total: Long, chunk: Long): PieceState =
            PieceState(etag, total, chunk, BooleanArray(PieceRules.pieceCount(total, chunk)))

        /** Malformed, truncated, or structurally impossible ledgers decode to
         *  null. A done-bit string whose length disagrees with the piece count
         *  for the recorded total and chunk is rejected. */
        fun decode(text: String): PieceState? {
            val fields = text.lineSequence()
                .mapNotNull { line ->
                    val cut = line.indexOf('=')
                    // The split is at the first '=', so a value such as an etag may itself contain
                    // '='.
                    if (cut < 0) null else line.substring(0, cut) to line.substring(cut + 1)
                }
                .toMap()
            // Zero or negative sizes are rejected, so pieceCount below never divides by zero.
            val total = fields["total"]?.toLongOrNull()?.takeIf { it > 0 } ?: return null
            val chunk = fields["chunk"]?.toLongOrNull()?.takeIf { it > 0 } ?: return null
            val bits = fields["done"] ?: return null
            // Checked before building the array, so a decoded ledger always has one bit per piece.
            if (bits.length != PieceRules.pieceCount(total, chunk)) return null
            if (bits.any { it != '0' && it != '1' }) return null
            return PieceState(
                // An empty value is the encode()-of-null spelling, not an identity.
                etag = fields["etag"]?.ifEmpty { null },
                total = total,
                chunk = chunk,
                done = BooleanArray(bits.length) { bits[it] == '1' },
            )
        }
    }
}
