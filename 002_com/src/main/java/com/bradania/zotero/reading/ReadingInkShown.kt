package com.bradania.zotero.reading

/**
 * The bucket of an ink note's secondary report block, derived purely from the block ID
 * so it can be computed and tested without live recognition.
 */
object ReadingInkShown {

    /** FNV-1a 64 of the block ID under a 0x1F suffix, masked to a non-negative value. */
    fun secondaryBucket(blockID: String): Long = fnv1a("$blockID\u001F2")

    private fun fnv1a(text: String): Long {
        var h = -0x340d631b7bdddcdbL
        for (b in text.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF stops negative bytes from sign-extending, which would flip the
            // high bits of the hash.
            h = h xor (b.toLong() and 0xFF)
            h *= 0x100000001b3L
        }
        // Clearing the sign bit keeps the bucket non-negative; the multiply above wraps on
        // overflow, as FNV expects.
        return h and 0x7FFFFFFFFFFFFFFFL
    }
}
