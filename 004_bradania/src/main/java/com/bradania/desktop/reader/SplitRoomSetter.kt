/*
 * Writes the given split-room flag into the reader state when invoked.
 */
package com.bradania.desktop.reader

internal class SplitRoomSetter(
    private val state: ReaderState,
    private val splitRoom: Boolean,
) {
    suspend operator fun invoke() {
        state.readingSplitRoom = splitRoom
    }
}
