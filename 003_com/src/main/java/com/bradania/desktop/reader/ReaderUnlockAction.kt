/*
 * Callback that passes an entered password to the reader state's unlock.
 */
package com.bradania.desktop.reader

class ReaderUnlockAction(
    private val state: ReaderState,
) : (String) -> Unit {
    override fun invoke(password: String) {
        state.unlock(password)
    }
}
