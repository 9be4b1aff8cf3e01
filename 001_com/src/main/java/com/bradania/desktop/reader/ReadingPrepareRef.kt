package com.bradania.desktop.reader

/** Reference form of `CoreCompat::readingPrepare` as a Function1. */
internal class ReadingPrepareRef(
    private val receiver: CoreCompat,
) : (ByteArray) -> ByteArray {
    /**
     * Delegates each call to the receiver passed in.
     */
    override fun invoke(bytes: ByteArray): ByteArray = receiver.readingPrepare(bytes)
}
