/*
 * Callable wrapper that passes every byte array straight to the session's pushUndo.
 */
package com.bradania.desktop.reader

private class PushUndoRefAdopt(private val receiver: PaperSession) : (ByteArray) -> kotlin.Unit {
    override operator fun invoke(p1: ByteArray): kotlin.Unit {
        receiver.pushUndo(p1)
    }
}
