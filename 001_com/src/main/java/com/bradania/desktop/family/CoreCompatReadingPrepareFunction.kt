/*
 * Lets a CoreCompat's byte preparation step be passed around as an ordinary byte-array transform,
 * each call delegating to the wrapped instance.
 */
package com.bradania.desktop.family

import com.bradania.desktop.reader.CoreCompat

/** Adapts [CoreCompat.readingPrepare] to a `(ByteArray) -> ByteArray`. */
internal class CoreCompatReadingPrepareFunction(
    private val compat: CoreCompat,
) : (ByteArray) -> ByteArray {
    override fun invoke(bytes: ByteArray): ByteArray = compat.readingPrepare(bytes)
}
