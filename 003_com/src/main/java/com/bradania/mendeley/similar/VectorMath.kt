/*
 * Turns per-token model output into one stored passage vector. meanPool averages the token rows
 * chosen by the attention mask, normalize scales the average to unit length, and toBytes packs it
 * as little-endian floats.
 */
package com.bradania.mendeley.similar

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/** The vector steps of passage embedding: pooling, unit length and the stored form. */
object VectorMath {

    /**
     * The mean of the token vectors in [block] (rows of [dimensions] floats) whose [mask] entry is
     * set; zeros when no token is.
     */
    fun meanPool(block: FloatArray, mask: LongArray, dimensions: Int): FloatArray {
        val out = FloatArray(dimensions)
        var count = 0
        for (token in mask.indices) {
            if (mask[token] == 0L) continue
            val base = token * dimensions
            // A mask longer than the block stops pooling at the first token row that would run
            // past the block; later tokens are ignored.
            if (base + dimensions > block.size) break
            for (i in 0 until dimensions) out[i] += block[base + i]
            count++
        }
        // The sum is divided by the number of pooled tokens; for two tokens with values 1 and 3,
        // the entry is 2.
        if (count > 0) for (i in 0 until dimensions) out[i] /= count
        return out
    }

    /** [vector] scaled to unit length in place, and returned; a zero vector stays as it is. */
    fun normalize(vector: FloatArray): FloatArray {
        var sum = 0.0
        // Squares are summed in Double so a long vector keeps precision before the square root.
        for (v in vector) sum += v.toDouble() * v
        val norm = sqrt(sum)
        if (norm > 0.0) for (i in vector.indices) vector[i] = (vector[i] / norm).toFloat()
        return vector
    }

    /** The stored form: little-endian floats, as the store's dot product reads them back. */
    fun toBytes(vector: FloatArray): ByteArray {
        val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (v in vector) buffer.putFloat(v)
        return buffer.array()
    }
}
