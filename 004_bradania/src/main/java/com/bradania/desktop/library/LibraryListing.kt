package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient
import java.util.HashMap

/** The smart views whose contents are asked for elsewhere. */
internal val ASKED_ELSEWHERE = setOf(SmartView.UNSORTED, SmartView.DUPLICATES, SmartView.TRASH)

/**
 * Lowercase AND fold to the compatibility-composed form, so 'é' typed as 'e' plus a combining
 * accent matches one stored with the precomposed character: the two are the same letter and
 * must read so to the search.
 */
fun normalizeForSearch(s: String): String = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFKC).lowercase()

/**
 * Splits on single spaces and drops blank pieces, so repeated spaces add no empty terms and a
 * blank query gives an empty list.
 */
internal fun searchTerms(query: String): List<String> =
    normalizeForSearch(query).split(' ').filter { it.isNotBlank() }

/**
 * Reuses one String instance per distinct author/source/tag VALUE across the whole
 * snapshot, so each repeated value is held once. Only `authorNames`, `source` and
 * `tags` are copied — every other field is left untouched.
 */
internal fun shareRepeatedValues(documents: List<ZoteroClient.RemoteDocument>): List<ZoteroClient.RemoteDocument> {
    // Maps each value to the first equal instance seen.
    val seen = HashMap<String, String>()
    // putIfAbsent returns the earlier instance when the value is already present, or null for a
    // new one, in which case the value itself becomes the shared one.
    fun share(value: String?): String? = value?.let { seen.putIfAbsent(it, it) ?: it }
    fun share(values: List<String>): List<String> =
        if (values.isEmpty()) values else values.map { seen.putIfAbsent(it, it) ?: it }
    return documents.map { doc ->
        doc.copy(authorNames = share(doc.authorNames), source = share(doc.source), tags = share(doc.tags))
    }
}
