package com.bradania.desktop.reader

import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.reading.ReadingAstCache

/**
 * The margin stamps of [stamps] found in the paper's annotations; the stamp pages are loaded
 * before the annotations are read.
 */
internal suspend fun takeMarginStampsOutOfPaperNotes(
  stampPages: suspend () -> ReadingAstCache.StampPages,
  annotations: () -> ByteArray?,
  stamps: MarginStampCleanup.PageStamps,
): List<String> {
  // Stamp pages are loaded before annotations() is called, so the annotation bytes are read after
  // any suspension in stampPages and reflect that later state.
  val noted = stampPages()
  return MarginStampNotes.paperStamps(
    annotations(),
    stamps,
    noted,
  )
}
