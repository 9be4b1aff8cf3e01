/*
 * A no-argument callable that forwards each invocation to cancelFreeText on its ReaderState.
 */
package com.bradania.desktop.reader

internal class CancelFreeTextAction(private val receiver: ReaderState) : () -> Unit {
    override fun invoke() {
        receiver.cancelFreeText()
    }

}
