package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.desktop.watch.WatchFolder

import java.nio.file.Path

/**
 * Handles a folder chosen in the picker: if it holds files the watch doesn't know yet, the
 * folder and that count go into [pending] to be confirmed; otherwise the watch switches to it
 * directly. Picking the current folder again counts nothing.
 */
internal suspend fun checkPickedFolder(
    picked: Path,
    folder: Path?,
    watch: WatchFolder,
    pending: MutableState<Pair<Path, Int>?>
) {
    // Re-picking the current folder skips the count, so it never asks for confirmation.
    val existing = if (picked == folder) 0 else watch.countUnknown(picked) ?: 0
    // Zero unknown files switches straight away; the second argument passes true.
    if (existing > 0) pending.value = picked to existing else watch.choose(picked, true)
}
