package com.bradania.zotero.rename

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.bradania.mendeley.rename.PaperCatalogEntry
import com.bradania.mendeley.rename.PaperFilenameTemplate
import com.bradania.mendeley.rename.PaperIdentifierExtractor
import com.bradania.mendeley.rename.PaperMetadataLookup
import com.bradania.mendeley.rename.PaperMetadataResolver
import com.bradania.mendeley.rename.PaperRenameDiagnostics
import com.bradania.mendeley.rename.PaperRenameService
import com.bradania.mendeley.rename.RemotePaperLookup
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/**
 * App-level factory for the paper rename path.
 *
 * When network lookup is off, [service] builds the metadata resolver without
 * a lookup, so no metadata network calls are made.
 */
object PaperRenameApp {
    private const val COUNTERS_PREFS = "rename_diagnostics"
    private const val TAG = "BradaniaRename"

    fun diagnostics(context: Context): PaperRenameDiagnostics {
        val counters = context.applicationContext
            .getSharedPreferences(COUNTERS_PREFS, Context.MODE_PRIVATE)
        return PaperRenameDiagnostics(
            counters = object : PaperRenameDiagnostics.Counters {
                override fun get(key: String): Int = counters.getInt(key, 0)
                override fun add(key: String, delta: Int) {
                    // A missing key reads as 0, so the first add stores delta itself.
                    counters.edit { putInt(key, counters.getInt(key, 0) + delta) }
                }
                override fun remove(key: String) {
                    counters.edit { remove(key) }
                }
            },
            log = { message ->
                Log.i(TAG, message)
                // Rename outcomes land in the recent diagnostic log too.
                DiagnosticLog.record(
                    "rename",
                    message.removePrefix("[rename] "),
                )
            },
        )
    }

    suspend fun service(
        context: Context,
        catalog: List<PaperCatalogEntry>? = null,
        allowsNetworkLookup: Boolean? = null,
        lookup: PaperMetadataLookup? = null,
    ): PaperRenameService {
        // An explicit argument overrides the stored toggle; only a null argument falls back to the
        // preference.
        val online = allowsNetworkLookup ?: AppPrefs.renameNetworkLookup
        val template = PaperFilenameTemplate(AppPrefs.renameTemplateOrDefault)
        // When offline, any injected lookup is ignored and the resolver gets null.
        val resolver = PaperMetadataResolver(
            catalog = catalog ?: loadedCatalog(context),
            // OFF path: no lookup dependency is constructed at all.
            lookup = if (online) lookup ?: RemotePaperLookup() else null,
        )
        return PaperRenameService(
            template = template,
            resolver = resolver,
            asciiOnly = AppPrefs.renameAsciiOnly,
            report = diagnostics(context).asReport(),
        )
    }

    /** Local catalog entries for the ACTIVE account, read from the
     *  offline mirror. No active account or a failed load -> empty
     *  (match order simply yields no identity hit). */
    suspend fun loadedCatalog(context: Context): List<PaperCatalogEntry> {
        val userId = AccountStore.activeId ?: return emptyList()
        // Any load failure collapses to an empty list, the same as having no active account.
        return runCatching {
            LibraryCatalogStore(context.applicationContext, userId)
                .load("")
        }.getOrNull()?.documents?.map { catalogEntry(it) } ?: emptyList()
    }

    /**
     * Authors prefer the structured name list. When it is empty, the joined string is split on ";
     * " and blank pieces are dropped, so "Smith; ; Lee" gives [Smith, Lee].
     */
    fun catalogEntry(document: ZoteroClient.RemoteDocument): PaperCatalogEntry = PaperCatalogEntry(
        title = document.title,
        authors = document.authorNames.ifEmpty { document.authors.split("; ").filter(String::isNotBlank) },
        year = document.year,
        doi = document.doi,
        arxiv = document.arxiv,
    )

    /** Resolve metadata for a single PDF. Extraction + local-catalog
     *  match run fully offline; a cloud lookup is consulted only when
     *  the rename network lookup toggle is ON. Never touches the network
     *  with the toggle OFF. */
    suspend fun pdfAddMetadata(
        context: Context,
        file: File,
        filename: String,
    ): ZoteroClient.PdfAddMetadata {
        val document = PdfiumPaperReader.read(file)
        val fallbackTitle = ZoteroClient.titleFromFilename(filename)
        val identifiers = PaperIdentifierExtractor.identifiers(document, filename)
        // With no identifiers it returns before loading the catalog or building a resolver, so
        // nothing else is read.
        if (identifiers.isEmpty()) return ZoteroClient.PdfAddMetadata(title = fallbackTitle)

        val catalog = loadedCatalog(context)
        val resolver = PaperMetadataResolver(
            catalog = catalog,
            lookup = if (AppPrefs.renameNetworkLookup) RemotePaperLookup() else null,
        )
        // A resolve failure degrades to the filename title plus the
        // extracted identifiers.
        val resolution = runCatching { resolver.resolve(identifiers) }.getOrNull()
        val metadata = resolution?.metadata
        // The DOI prefers the resolved value, but the arXiv id always comes from the extracted
        // identifiers. A null resolution leaves source null.
        return ZoteroClient.PdfAddMetadata(
            title = metadata?.title ?: fallbackTitle,
            authorNames = metadata?.authors ?: emptyList(),
            year = metadata?.year,
            doi = metadata?.doi ?: identifiers.doi,
            arxivId = identifiers.arxiv,
            source = resolution?.source?.rawValue,
        )
    }
}
