package com.bradania.desktop.companion

import com.bradania.desktop.cite.BibRecord
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.CitationSources
import com.bradania.desktop.cite.CitationStylePreference
import com.bradania.desktop.cite.citeRequest
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.ThemeCitations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The references a theme's cited keys resolve to, in the active citation style.
 *
 * Cited keys are matched against the open papers on the IO dispatcher; the bibliography itself is
 * assembled by [ThemeCitations].
 */
object ThemeReferences {

    /** The theme's citations in the current citation style. */
    suspend fun citations(outline: NoteOutline, keepKeys: Boolean = false): ThemeCitations? {
        val keys = ThemeExport.citedKeys(outline)
        val style = CitationStylePreference.current
        // Requests are matched before the style is applied, so a style change does not need to
        // re-read the papers.
        return ThemeCitations.load(
            citedKeys = keys,
            requests = match(keys),
            style = style,
            keepKeys = keepKeys,
            source = CitationSources.current(15000L),
        )
    }

    /**
     * Match cited keys to the open library's requests.
     *
     * A paper whose record cannot be read, or fails to derive a key, simply doesn't contribute.
     */
    suspend fun match(
        keys: Collection<String>,
        papers: () -> List<OpenPaper> = {
            CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper }
        },
    ): Map<String, CiteRequest> = withContext(Dispatchers.IO) {
        // With no keys there is nothing to match, so the paper list is never loaded.
        if (keys.isEmpty()) return@withContext emptyMap()
        val wanted = keys.toSet()
        val out = LinkedHashMap<String, CiteRequest>()
        // If the paper list itself fails to load, no requests are returned rather than the whole
        // call failing.
        for (paper in runCatching { papers() }.getOrElse { emptyList() }) {
            // Every wanted key is already matched, so the remaining papers are not read.
            if (out.size == wanted.size) break
            val bib = runCatching { BibRecord.of(paper) }.getOrNull() ?: continue
            val key = runCatching { CitationKeys.keyFor(bib) }.getOrNull() ?: continue
            // When two papers derive the same key, the first one in list order keeps it.
            if (key in wanted && key !in out) out[key] = paper.citeRequest(bib, key)
        }
        // Keys that no open paper produced are simply absent from the map.
        out
    }
}
