package com.bradania.desktop.companion

import com.bradania.desktop.cite.BibRecord
import com.bradania.desktop.cite.CitationKeys
import com.bradania.desktop.cite.citeRequest
import com.bradania.desktop.cite.CitationSources
import com.bradania.desktop.cite.CitationStylePreference
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.ThemeCitations
import com.bradania.desktop.companion.NoteOutline
import com.bradania.desktop.companion.ThemeExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cited-source helpers for a theme's References list. [match] resolves
 * citekeys against the known papers; [citations] loads the theme's citations
 * with the records sourced by [CitationSources].
 */
internal object ThemeReferences {

    /**
     * Citations for the keys cited in [outline].
     *
     * [keepKeys] and [style] are passed on to [ThemeCitations.load]; [style]
     * defaults to the shared style preference.
     */
    suspend fun citations(
        outline: NoteOutline,
        keepKeys: Boolean = false,
        style: CitationStyle = CitationStylePreference.current,
    ): ThemeCitations {
        // Keys come from the outline itself, so a key cited only outside it gets no request.
        val keys = ThemeExport.citedKeys(outline)
        val requests = match(keys)
        // The citation sources are fetched with 15000 passed in, and the same key collection goes
        // to both matching and loading.
        return ThemeCitations.load(keys, requests, style, keepKeys, CitationSources.current(15_000L))
    }

    /**
     * The [keys] matched to requests against [papers], which defaults to the
     * open papers of the cross-paper index. Runs on [Dispatchers.IO].
     */
    suspend fun match(
        keys: Collection<String>,
        papers: () -> List<OpenPaper> = {
            CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper }
        },
    ): Map<String, CiteRequest> = withContext(Dispatchers.IO) {
        // The papers lambda is called inside the IO context, so a default index lookup never runs
        // on the caller's dispatcher. With no keys there is nothing to match, so the paper list is
        // never loaded.
        if (keys.isEmpty()) return@withContext emptyMap()
        val wanted = keys.toSet()
        val out = LinkedHashMap<String, CiteRequest>()
        // If the paper list itself fails to load, no requests are returned.
        for (paper in runCatching { papers() }.getOrElse { emptyList() }) {
            // Every wanted key is already matched, so the remaining papers are not read.
            if (out.size == wanted.size) break
            val bib = runCatching { BibRecord.of(paper) }.getOrNull() ?: continue
            val key = runCatching { CitationKeys.keyFor(bib) }.getOrNull() ?: continue
            // When two papers derive the same key, the first one in list order keeps it.
            if (key in wanted && key !in out) out[key] = paper.citeRequest(bib, key)
        }
        out
    }

}
