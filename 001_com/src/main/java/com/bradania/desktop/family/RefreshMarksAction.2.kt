package com.bradania.desktop.family

/**
 * A reference to [DesktopLaTeXFamily.refreshMarks].
 */
internal fun refreshMarksAction(family: DesktopLaTeXFamily): () -> Unit = family::refreshMarks
