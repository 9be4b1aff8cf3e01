package com.bradania.desktop.reader

import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.PageRenderCache
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the "show file annotations" flag: while [doc] is still open, a non-null
 * [PageRenderCache] is rebuilt with `withoutFileAnnotations = !shown` when that differs
 * from the current one, and the old cache is evicted.
 */
internal class FileAnnotationsCollector(
    private val state: ReaderState,
    private val doc: OpenPdfDocument,
) : FlowCollector<Boolean> {
    override suspend fun emit(shown: Boolean) {
        // A null cache means no render cache has been built yet, so a flag change is ignored until
        // one exists.
        state.cache?.let { current ->
            if (state.document === doc && !state.closed) {
                // Showing file annotations means rendering with them, so the cache flag is the
                // inverse of shown.
                val desired = !shown
                if (current.withoutFileAnnotations != desired) {
                    state.cache = PageRenderCache(
                        doc, state.scope,
                        withoutFileAnnotations = desired,
                    )
                    // The old cache is evicted only after the new one is installed, so state.cache
                    // never points at an emptied cache.
                    current.evictAll()
                }
            }
        }
    }
}
