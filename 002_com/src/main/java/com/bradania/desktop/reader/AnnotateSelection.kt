package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
/**
 * Adds a [kind] annotation for the current selection and reports the newly created highlight
 * to the reading guide.
 */
internal suspend fun AnnotationDocModel.annotateSelection(
  kind: String,
  positions: List<AnnotationPosition>,
  current: ReaderState.Selection,
  color: Triple<Int, Int, Int>,
  readerState: ReaderState,
) {
  // Ids are snapshotted before add so the new highlight can be told apart from existing ones.
  val before = highlights.mapTo(hashSetOf()) { it.id }
  add(kind, positions, current.text, current.pageIndex, current.rects, color)
  // Only the first highlight whose id was absent before is reported; if none appeared, the guide
  // is not told.
  highlights.firstOrNull { it.id !in before }?.let { readerState.guideFind.made(it) }
}
