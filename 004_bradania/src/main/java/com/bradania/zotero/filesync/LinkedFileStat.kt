package com.bradania.zotero.filesync

/** Size and modification time of a linked file. */
data class LinkedFileStat(val size: Long, val mtimeMs: Long)
