/*
 * Wraps CoreCompat.readingPrepare as a byte-array transform function object.
 */
package com.bradania.desktop.reader

private class ReadingPrepareStep(
    private val core: CoreCompat,
) : (ByteArray) -> ByteArray {
    override fun invoke(bytes: ByteArray): ByteArray = core.readingPrepare(bytes)
}
