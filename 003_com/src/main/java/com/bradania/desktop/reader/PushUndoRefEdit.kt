/*
 * Forwards each byte array it is invoked with to pushUndo on the session.
 */
package com.bradania.desktop.reader

private class PushUndoRefEdit(private val receiver: PaperSession) : (ByteArray) -> kotlin.Unit {
    override operator fun invoke(p1: ByteArray): kotlin.Unit {
        receiver.pushUndo(p1)
    }
}
