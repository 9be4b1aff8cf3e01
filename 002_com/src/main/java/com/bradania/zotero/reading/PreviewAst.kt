package com.bradania.zotero.reading

import com.bradania.zotero.pdf.OpenPdfDocument

/** Builds an AST preview and passes it to [onPreview] when one is produced. */
internal suspend fun previewAst(
  doc: OpenPdfDocument,
  fileId: String,
  snapshot: AstExtractor.Corpus,
  facts: ProfileFacts,
  onPreview: suspend (ByteArray) -> Unit,
) {
  // A null preview skips the callback, so onPreview runs at most once and never with null.
  AstExtractor.previewAst(doc, fileId, snapshot, facts)?.let { onPreview(it) }
}
