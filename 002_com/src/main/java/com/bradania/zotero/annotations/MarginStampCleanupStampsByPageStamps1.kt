package com.bradania.zotero.annotations

// Reads the text of one range on a fixed page through the given reader.
private suspend fun stampsByPage(
    read: suspend (Int, IntRange) -> String?,
    page: Int,
    range: IntRange,
): String? = read(page, range)
