/*
 * Extension that writes the given flag into the state's readingSplitRoom property.
 */
package com.bradania.desktop.reader

internal fun ReaderState.applyReadingSplitRoom(splitRoom: Boolean) {
    readingSplitRoom = splitRoom
}
