package com.bradania.desktop.reader

import com.bradania.mendeley.translation.ReadingTranslationUnit
import com.bradania.mendeley.translation.TranslationExportSource
import com.bradania.mendeley.translation.TranslationExportTexts

/** Collects the export texts: pending store writes are flushed first, then live translations are
 * taken before the store's file entries. */
fun collectTexts(
    state: ReaderState,
    language: String,
    modelIds: List<String>,
    units: List<ReadingTranslationUnit>,
    sha1: String,
): TranslationExportTexts {
    val store = ReaderTranslationExport.store
    // Flushing before collecting lets the file entries read below include writes still pending in
    // the store.
    store?.flush()
    val collector = TranslationExportSource.Collector()
    for (live in ReaderTranslationExport.liveStates(state, language)) {
        // Live snapshots are taken under the first model id only, so an empty modelIds list throws
        // here.
        TranslationExportSource.takeLive(live.snapshotForStore(), modelIds.first(), units, language, collector)
    }
    // File entries are taken after live ones and may be matched against every model id; with no
    // store only live text is exported.
    ReaderTranslationExport.store?.let { TranslationExportSource.takeFiles(it, sha1, language, units, modelIds, collector) }
    return collector.build()
}
