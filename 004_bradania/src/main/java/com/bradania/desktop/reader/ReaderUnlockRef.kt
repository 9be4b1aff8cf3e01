/*
 * One-argument function object that passes its string to unlock on the wrapped ReaderState.
 */
package com.bradania.desktop.reader

private class ReaderUnlockRef(private val receiver: ReaderState) : (String) -> Unit {
    override fun invoke(value: String) = receiver.unlock(value)
}
