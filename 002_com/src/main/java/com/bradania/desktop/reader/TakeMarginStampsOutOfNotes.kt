package com.bradania.desktop.reader

import com.bradania.zotero.annotations.MarginStampCleanup

/** The margin stamps of [stamps] on the given [pages], keyed by page. */
internal suspend fun takeMarginStampsOutOfNotes(
  stamps: MarginStampCleanup.PageStamps,
  pages: Set<Int>,
): Map<Int, List<String>> = stamps.on(pages)
