/*
 * Rebuilds the page render cache when file-annotation visibility changes, only while the reader is
 * still open on this document and the cache's setting differs.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageRenderCache
import kotlinx.coroutines.flow.FlowCollector

/** Rebuilds the page cache when the file's own annotations are shown or hidden. */
private class FollowFileAnnotationsCollector(
  private val readerState: ReaderState,
  private val doc: OpenPdfDocument,
) : FlowCollector<Boolean> {
  override suspend fun emit(shown: Boolean) {
    val current = readerState.cache ?: return
    // Example: with shown = true and a cache built withoutFileAnnotations = true, the check
    // passes. A matching setting skips the rebuild.
    if (readerState.document === doc && !readerState.closed &&
      current.withoutFileAnnotations != !shown
    ) {
      readerState.cache =
        PageRenderCache(
          doc,
          readerState.scope,
          withoutFileAnnotations = !shown,
        )
      current.evictAll()
    }
  }
}
