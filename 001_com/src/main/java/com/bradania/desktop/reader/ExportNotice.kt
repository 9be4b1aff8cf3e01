package com.bradania.desktop.reader

import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.observability.Analytics
import java.io.File

/** Writes the translated export and reports the outcome; without a written export the notice carries no file. */
internal suspend fun exportNotice(state: ReaderState, dir: File, language: String): HandOffNotice =
    ReaderTranslationExport.write(state, dir, language)?.let { written ->
        Analytics.exportCompleted(
            kind = Analytics.ExportKind.TRANSLATION,
            scope = Analytics.ExportScope.PAPER,
            items = written.painted,
        )
        // The notice points at the export directory, not the written file, and its text counts the
        // units left untranslated.
        HandOffNotice(
            ReaderTranslationExport.statusText(written.untranslated),
            reveal = dir,
        )
    } ?: HandOffNotice(Strings.get("reader.translationExport.none"))
