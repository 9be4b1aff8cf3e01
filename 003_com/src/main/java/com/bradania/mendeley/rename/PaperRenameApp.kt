package com.bradania.mendeley.rename

import android.content.Context
import android.util.Log
import com.bradania.mendeley.library.LibraryCatalogStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.ui.AppPrefs

/**
 * Composition root for single-file rename.
 *
 * The feature mostly depends on configuration (the logged-in account, user preferences), so this
 * object stays thin: it resolves the current account's catalog and wires the service.
 */
object PaperRenameApp {

    /**
     * Preferences are read on every call, so a changed setting takes effect the next time a
     * service is built.
     */
    suspend fun service(
        context: Context,
        catalog: List<PaperCatalogEntry>? = null,
        allowsNetworkLookup: Boolean? = null,
        lookup: PaperMetadataLookup? = null,
    ): PaperRenameService {
        // An explicit argument overrides the stored preference; null means use the preference.
        val online = allowsNetworkLookup ?: AppPrefs.renameNetworkLookup
        val template = PaperFilenameTemplate(AppPrefs.renameTemplateOrDefault)

        val resolver = PaperMetadataResolver(
            catalog = catalog ?: loadedCatalog(context),
            // Network lookup disabled means no lookup at all, even a supplied one.
            lookup = if (online) {
                // When online and no lookup is supplied, the remote lookup is the default.
                lookup ?: RemotePaperLookup()
            } else {
                null
            },
        )

        return PaperRenameService(
            template = template,
            resolver = resolver,
            asciiOnly = AppPrefs.renameAsciiOnly,
            report = diagnostics(context).asReport(),
        )
    }

    // region Catalog

    /** The logged-in account's synced library; empty when there is no account or loading fails. */
    suspend fun loadedCatalog(context: Context): List<PaperCatalogEntry> {
        // With no active account, nothing is loaded.
        val account = AccountStore.activeId ?: return emptyList()
        val snapshot = runCatching {
            LibraryCatalogStore(context.applicationContext, account).load(scopeKey = "")
        }.getOrNull() ?: return emptyList()
        return snapshot.documents.map { document -> catalogEntry(document) }
    }

    /**
     * Falls back to splitting the comma-joined authors string when authorNames is empty, dropping
     * blank pieces, so "A, B, " gives [A, B].
     */
    fun catalogEntry(document: MendeleyClient.RemoteDocument): PaperCatalogEntry = PaperCatalogEntry(
        title = document.title,
        authors = document.authorNames.ifEmpty { document.authors.split(", ").filter(String::isNotBlank) },
        year = document.year,
        doi = document.doi,
        arxiv = document.arxiv,
    )

    // endregion

    // region Diagnostics

    /** Counters persisted in shared preferences, with messages written to the log. */
    fun diagnostics(context: Context): PaperRenameDiagnostics = PaperRenameDiagnostics(
        counters = sharedPreferencesCounters(context),
        log = ::logDiagnostic,
    )

    private fun sharedPreferencesCounters(context: Context): PaperRenameDiagnostics.Counters {
        val preferences = context.applicationContext.getSharedPreferences(COUNTERS_PREFS, Context.MODE_PRIVATE)
        return object : PaperRenameDiagnostics.Counters {
            override fun get(counter: String): Int = preferences.getInt(counter, 0)

            override fun add(counter: String, delta: Int) {
                // A counter never written reads as 0, so the first add stores delta itself;
                // apply() writes to disk asynchronously.
                preferences.edit().putInt(counter, preferences.getInt(counter, 0) + delta).apply()
            }

            override fun remove(counter: String) {
                // After removal, get returns 0 again.
                preferences.edit().remove(counter).apply()
            }
        }
    }

    private fun logDiagnostic(message: String) {
        Log.i(LOG_TAG, message)
    }

    private const val COUNTERS_PREFS = "rename_diagnostics"
    private const val LOG_TAG = "BradaniaRename"

    // endregion
}
