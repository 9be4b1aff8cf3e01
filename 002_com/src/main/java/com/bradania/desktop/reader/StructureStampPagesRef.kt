package com.bradania.desktop.reader

import com.bradania.zotero.reading.ReadingAstCache

/**
 * A fresh method reference to [ReaderState.structureStampPages]: it reads the
 * current stamp cache on every invocation, never a value snapshot.
 */

internal fun ReaderState.structureStampPagesRef(): suspend () -> ReadingAstCache.StampPages? =
    ::structureStampPages
