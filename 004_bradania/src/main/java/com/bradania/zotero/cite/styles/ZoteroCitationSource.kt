package com.bradania.zotero.cite.styles

import com.bradania.mendeley.cite.styles.CiteItem
import com.bradania.mendeley.cite.styles.CiteRequest
import com.bradania.mendeley.cite.styles.FormattedReference
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Citations formatted by Zotero itself: library records are passed through
 * [ZoteroCitationFetching.formatted] in the chosen style, and the results are kept
 * in [ZoteroCitationCache] on this machine.
 *
 * Sample records and local: records have no server copy, so they format on the
 * device instead. When the refresh fails or times out, cached results are used where
 * present and the device formatter covers the rest.
 */
class ZoteroCitationSource(
    private val remote: ZoteroCitationFetching?,
    private val accountRoot: File?,
    private val timeoutMillis: Long = 6_000,
    private val log: (String) -> Unit = {},
) : CitationFormatSource {

    override suspend fun references(
        requests: List<CiteRequest>,
        style: CitationStyle,
    ): Map<String, FormattedReference> {
        if (remote != null && accountRoot != null) {
            // Requests with a null id, sample ids or local: ids are never sent to the server.
            val askable = requests.filter { it.id?.let(Companion::isAskable) == true }
            if (askable.isNotEmpty()) {
                // A slow network falls back to the cache or to device formatting.
                withTimeoutOrNull(timeoutMillis) { refresh(askable, style, remote, accountRoot) }
            }
        }
        // When two requests share a resultKey, the later one's result is the one kept in the map.
        return withContext(Dispatchers.IO) { requests.associate { it.resultKey to reference(it, style) } }
    }

    fun reference(request: CiteRequest, style: CitationStyle): FormattedReference {
        // Reads the disk cache only; never the network.
        val key = request.id
        // Local records never read the cache.
        val cached = if (key != null && !request.record.local && accountRoot != null) {
            ZoteroCitationCache.load(key, request.groupId, accountRoot)
        } else {
            null
        }
        val entry = cached?.styles?.get(ZoteroCitationCache.styleKey(style))
        if (entry != null) {
            val bib = CiteHTML.firstEntry(entry.bib)
            val citation = CiteHTML.parse(entry.citation)
            // An empty bibliography counts as a miss and falls through to device formatting. An
            // empty citation alone is rebuilt on the device.
            if (!bib.isEmpty()) {
                return FormattedReference(
                    entry = bib,
                    citation = if (citation.isEmpty()) CiteFormatter.citation(item(request, cached), style) else citation,
                    origin = FormattedReference.Origin.LIBRARY,
                )
            }
        }
        return DeviceCitationSource.format(item(request, cached), style)
    }

    private fun item(request: CiteRequest, cached: ZoteroCitationCache.Entry?): CiteItem {
        val kept = cached?.item
        if (kept != null) {
            // The cached item is changed in place, so it carries this request's resultKey.
            kept.id = request.resultKey
            return kept
        }
        return CiteItemRecord.item(request.record, request.resultKey)
    }

    private suspend fun refresh(
        requests: List<CiteRequest>,
        style: CitationStyle,
        remote: ZoteroCitationFetching,
        root: File,
    ) {
        // A null group id and an empty one share the empty key, which is turned back into null
        // below, so both mean the user's own library.
        val byLibrary = requests.groupBy { it.groupId.orEmpty() }
        for ((groupKey, inLibrary) in byLibrary) {
            val groupId = groupKey.ifEmpty { null }
            // Sorting removes duplicate ids, so each key is asked for once per library.
            val keys = inLibrary.mapNotNull { it.id }.toSortedSet().toList()

            val cached = withContext(Dispatchers.IO) {
                keys.mapNotNull { key ->
                    ZoteroCitationCache.load(key, groupId, root)?.let { key to it }
                }.toMap()
            }
            try {
                // Only entries already holding this style can be compared against the live version.
                val styleKey = ZoteroCitationCache.styleKey(style)
                val checkable = keys.filter { cached[it]?.styles?.get(styleKey) != null }
                val versions = mutableMapOf<String, Int?>()
                // Keys go out in batches of at most 50; for example, 120 keys need 3 requests of
                // 50, 50 and 20.
                for (batch in checkable.chunked(ITEM_KEYS_PER_REQUEST)) {
                    versions += remote.versions(batch, groupId)
                }

                // Fetch keys without this style cached, or whose version changed;
                // keys the server returned no version for are left as they are.
                val fetch = keys.filter { key ->
                    val entry = cached[key]
                    if (entry == null || entry.styles[styleKey] == null) return@filter true
                    // A key the server gave no version for keeps its cached entry instead of being
                    // fetched again.
                    val live = versions[key] ?: return@filter false
                    live != entry.version
                }
                // Each batch is stored as soon as it arrives, so a timeout partway through keeps
                // the batches that were already saved.
                for (batch in fetch.chunked(ITEM_KEYS_PER_REQUEST)) {
                    val formatted = remote.formatted(batch, groupId, style)
                    withContext(Dispatchers.IO) {
                        refreshCache(formatted, style, cached, groupId, root)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation, including the timeout, propagates.
                throw error
            } catch (error: Exception) {
                // Cached results and device formatting cover what was not refreshed.
                log("zotero formatting unavailable: ${error::class.simpleName}")
                // Returning here also skips refresh for every library still left in the loop, not
                // just this one; batches stored earlier stay in the cache.
                return
            }
        }
    }

    companion object {
        /** Most item keys sent in one request. */
        const val ITEM_KEYS_PER_REQUEST = 50
        const val SAMPLE_ID_PREFIX = "sample-"

        /** Whether the record has a server copy worth asking Zotero about. */
        fun isAskable(id: String): Boolean =
            !id.startsWith(SAMPLE_ID_PREFIX) && !id.startsWith("local:")
    }
}
