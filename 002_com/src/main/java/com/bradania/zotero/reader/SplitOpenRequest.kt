package com.bradania.zotero.reader

/** A one-shot request to open a paper into the split reader. */
object SplitOpenRequest : NextOpenRequest()
