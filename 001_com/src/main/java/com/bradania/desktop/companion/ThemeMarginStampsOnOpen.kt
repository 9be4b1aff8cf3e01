package com.bradania.desktop.companion

import android.util.Log
import com.bradania.mendeley.annotations.ThemeMarginStamps
import com.bradania.mendeley.annotations.ThemeMarginStampsFlow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Takes margin-note export stamps back *out* of the theme files on open.
 *  The before/after decision lives in [ThemeMarginStampsFlow]; this is its
 *  file-backed [ThemeMarginStampsFlow.Themes]: the theme files themselves,
 *  found in the research folder and the configured themes, and cleaned in place. */
object ThemeMarginStampsOnOpen {

    /** One theme file that was taken out, before and after (see [ThemeMarginStampsFlow]). */
    data class Cleaned(
        val file: File,
        override val before: String,
        override val after: String,
    ) : ThemeMarginStampsFlow.Cleaned {
        /**
         * Theme files are live documents, never history entries.
         */
        override val isHistory: Boolean get() = false
    }

    /** Every candidate theme file: the research folder's own markdown files plus
     *  the configured themes, files only. A file reached both ways (same
     *  canonical path) is one theme. */
    fun themes(): List<File> = (ResearchThemes.folder()
        .listFiles { f -> f.isFile && NoteDocument.isMarkdown(f) }
        .orEmpty().toList() + ResearchThemes.themes)
        .filter { it.isFile }
        .distinctBy { MarginStampNoteFiles.canonical(it) }

    /** Take this paper's export stamps back out of every theme file in [themes]
     *  (by default all of [themes]). Only a file that actually holds the block is
     *  touched; a file that can't be read is skipped. The clean work is
     *  [ThemeMarginStampsFlow.takingOut]. */
    suspend fun takeOut(
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
        themes: List<File> = themes(),
    ): List<Cleaned> =
        ThemeMarginStampsFlow.takingOut(FileThemes(themes), paper, stamps).cleaned

    /** The import flow over all theme files, via [ThemeMarginStampsFlow.run];
     *  a failure is logged by its exception class name only. */
    suspend fun run(
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
    ) = ThemeMarginStampsFlow.run(
        FileThemes(themes()),
        paper,
        stamps,
        onError = { Log.w("BradaniaStamps", "themes: ${it::class.simpleName}") },
    )

    /** The file side of [ThemeMarginStampsFlow.Themes], over the one resolved
     *  list: the text is read once, and the take-out cleans each file in place,
     *  skipping anything it couldn't read. */
    private class FileThemes(private val themes: List<File>) : ThemeMarginStampsFlow.Themes {

        /** Read once on the IO dispatcher, then cached. */
        private var texts: Map<File, String?>? = null
        // The first call fills the cache, so texts and takeOut see the same snapshot; a file that
        // fails to read maps to null and stays null for this instance.
        private suspend fun read(): Map<File, String?> =
            texts ?: withContext(Dispatchers.IO) {
                themes.associateWith { MarginStampNoteFiles.read(it)?.text }
            }.also { texts = it }

        // Unreadable files are dropped here, so the flow only decides on text that was actually
        // read.
        override suspend fun texts(): List<String> = read().values.filterNotNull()

        override suspend fun takeOut(clean: (String) -> String?): List<Cleaned> {
            // Reuses the cached read, so each file's text costs one disk read per instance.
            val allTexts = read()
            return themes.mapNotNull { theme ->
                // Only a file whose text `clean` would change is cleaned in place.
                val before = allTexts[theme] ?: return@mapNotNull null
                // A null from clean means the text holds no block, so the file is left untouched
                // and never rewritten.
                if (clean(before) == null) return@mapNotNull null
                // The file is cleaned through its own read, so before and after come from disk at
                // write time, not from the cached text; a null here means nothing was written and
                // the file is dropped from the result.
                val (b, a) = MarginStampNoteFiles.cleanThrough(theme, clean) ?: return@mapNotNull null
                Cleaned(theme, b, a)
            }
        }
    }
}
