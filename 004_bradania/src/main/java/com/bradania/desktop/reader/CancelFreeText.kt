/*
 * Wraps a ReaderState as a no-argument function that forwards each call to its cancelFreeText.
 */
package com.bradania.desktop.reader

private class CancelFreeText(private val state: ReaderState) : () -> Unit {
    override fun invoke() = state.cancelFreeText()
}
