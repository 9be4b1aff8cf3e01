/*
 * Wraps ReaderState.structureStampPages in a suspending invoke operator, forwarding its result
 * unchanged.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.reading.ReadingAstCache

internal class StructureStampPagesRef(
    private val receiver: ReaderState,
) {
    suspend operator fun invoke(): ReadingAstCache.StampPages = receiver.structureStampPages()
}
