/*
 * Function object forwarding each byte array to the session's pushUndo.
 */
package com.bradania.desktop.reader

private class PushUndoRef(private val receiver: PaperSession) : (ByteArray) -> kotlin.Unit {
    override operator fun invoke(p1: ByteArray): kotlin.Unit {
        receiver.pushUndo(p1)
    }
}
