/*
 * Exposes ReaderState.openStructurePageNoting as a (String) -> Boolean, returning its result
 * unchanged.
 */
package com.bradania.desktop.reader

internal class OpenStructurePageNotingRef(
    private val receiver: ReaderState,
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean = receiver.openStructurePageNoting(name)
}
