/*
 * Runs a core ink merge, then may run a second one to carry over remote reading-bucket identities.
 * A small cursor-based JSON Scanner pulls bucket-to-identity pairs from the top-level reading
 * array of the remote doc and of the merged result. The second merge happens only when a non-null
 * remote identity disagrees with a bucket in the merged doc; its first argument comes from
 * carrier. Each Scanner parses one fresh string and keeps only its cursor as state.
 */
package com.bradania.mendeley.ink

import com.bradania.mendeley.core.BradaniaCore

/**
 * Merges two ink docs through the core. When a reading bucket of the merged
 * result carries a different identity than the same bucket in the remote doc,
 * the merge is run again with an identity-only carrier of the remote's
 * identities overlaid on the merged doc. Any scan or merge failure keeps the
 * first core result.
 */
object InkRemoteMerge {

    /**
     * core can be replaced; the default is BradaniaCore::mergeInk.
     */
    fun merge(
        local: ByteArray,
        remote: ByteArray,
        core: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::mergeInk
    ): ByteArray {
        // A failure of this first core call is not caught and propagates to the caller.
        val merged = core(local, remote)
        val theirs = HashMap<Long, String>()
        // Any scan exception makes identities() fail, so the first result is returned unchanged.
        val named = runCatching { identities(remote) }.getOrNull() ?: return merged
        for ((bucket, identity) in named) {
            if (identity != null) theirs[bucket] = identity
        }
        if (theirs.isEmpty()) return merged
        val mine = runCatching { identities(merged) }.getOrNull() ?: return merged
        // Buckets missing from the merged doc never count as differing. Values are compared as raw
        // JSON text, so {"k":1} and {"k": 1} differ. Example: theirs {1:"a"} and mine {1:"c"}
        // differ, so the merge reruns.
        val differs = theirs.any { (bucket, id) -> mine.containsKey(bucket) && mine[bucket] != id }
        if (!differs) return merged
        // The carrier goes in the local position and merged in the remote position; a failure
        // returns merged.
        return runCatching { core(carrier(theirs), merged) }.getOrDefault(merged)
    }

    /** Identity-only carrier: the given bucket keys and identities with empty
     *  stroke lists. */
    internal fun carrier(identities: Map<Long, String>): ByteArray {
        // The keys are sorted, so the output order does not depend on map order. Each identity is
        // spliced in as raw JSON: {2:"\"b\"", 1:"\"a\""} becomes
        // {"bucket":1,"identity":"a","strokes":[]},{"bucket":2,...}.
        val buckets = identities.entries.sortedBy { it.key }.joinToString(",") { (bucket, id) ->
            "{\"bucket\":$bucket,\"identity\":$id,\"strokes\":[]}"
        }
        return (
            "{\"fileId\":\"\",\"pdf\":[],\"reading\":[$buckets]," +
                "\"schema\":1,\"tombstones\":{},\"updatedAt\":\"1970-01-01T00:00:00Z\"}"
        ).toByteArray()
    }

    /** Scans a doc's `reading` array for each bucket's key and raw identity
     *  JSON (null when the identity is JSON null or absent); other values are
     *  skipped. */
    internal fun identities(doc: ByteArray): Map<Long, String?> {
        val s = Scanner(String(doc))
        return s.readingIdentities()
    }

    /**
     * Every method advances i past what it consumes. Malformed input throws
     * IllegalArgumentException, or NumberFormatException for bad numbers.
     */
    private class Scanner(private val s: String) {
        private var i = 0
        private val n = s.length

        fun readingIdentities(): Map<Long, String?> {
            val out = LinkedHashMap<Long, String?>()
            ws(); expect('{')
            while (true) {
                ws()
                // Commas are consumed when present but not required between members.
                if (peek() == '}') { i++; break }
                val key = string(); ws(); expect(':'); ws()
                // Only a reading value that is an array is scanned; any other value is skipped.
                if (key == "reading" && peek() == '[') {
                    i++ // '['
                    while (true) {
                        ws()
                        if (peek() == ']') { i++; break }
                        bucket(out)
                        ws(); if (peek() == ',') i++
                    }
                } else {
                    skipValue()
                }
                ws(); if (peek() == ',') i++
            }
            return out
        }

        /**
         * A bucket value is read through scalar().toLong(), so a quoted bucket throws. An object
         * without a bucket key adds nothing, and a repeated key overwrites the earlier entry in
         * out.
         */
        private fun bucket(out: MutableMap<Long, String?>) {
            expect('{')
            var bucket: Long? = null
            var identity: String? = null
            while (true) {
                ws()
                if (peek() == '}') { i++; break }
                val key = string(); ws(); expect(':'); ws()
                when (key) {
                    "bucket" -> bucket = scalar().toLong()
                    "identity" -> {
                        val start = i; skipValue()
                        val raw = s.substring(start, i)
                        // Only the literal text null maps to null; a string identity keeps its
                        // quotes, e.g. "abc".
                        identity = if (raw == "null") null else raw
                    }
                    else -> skipValue()
                }
                ws(); if (peek() == ',') i++
            }
            bucket?.let { out[it] = identity }
        }

        private fun skipValue() {
            when (peek()) {
                '"' -> string()
                '{', '[' -> {
                    val close = if (peek() == '{') '}' else ']'
                    i++
                    while (true) {
                        ws()
                        if (peek() == close) { i++; break }
                        // Inside an object, each member's key and colon are consumed before its
                        // value is skipped.
                        if (close == '}') { string(); ws(); expect(':'); ws() }
                        skipValue()
                        ws(); if (peek() == ',') i++
                    }
                }
                else -> scalar() // number / true / false / null
            }
        }

        private fun scalar(): String {
            val start = i
            // The literal is not checked, so any run up to a delimiter, such as tru, is accepted.
            while (i < n && s[i] !in ",}] \t\r\n") i++
            require(i > start) { "JSON: a value expected at ${i}" }
            return s.substring(start, i)
        }

        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                if (i >= n) throw IllegalArgumentException("JSON: unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= n) throw IllegalArgumentException("JSON: unterminated escape")
                        when (val e = s[i++]) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            'r' -> sb.append('\r')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                if (i + 4 > n) throw IllegalArgumentException("JSON: short \\u escape")
                                // toInt(16) throws on non-hex digits, and a surrogate pair is
                                // appended as two separate chars.
                                sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                            }
                            else -> sb.append(e) // '"', '\\', '/'
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun ws() { while (i < n && s[i] in " \t\r\n") i++ }

        /**
         * Because peek throws at the end of input, every scan loop ends on truncated input.
         */
        private fun peek(): Char = if (i < n) s[i] else throw IllegalArgumentException("JSON: unexpected end")

        private fun expect(c: Char) {
            require(peek() == c) { "JSON: '$c' expected at ${i}" }
            i++
        }
    }
}
