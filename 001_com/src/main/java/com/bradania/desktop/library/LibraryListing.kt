package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import java.text.Normalizer
import java.util.Locale

/**
 * Smart views that are asked about elsewhere.
 */
internal val ASKED_ELSEWHERE = setOf(
    SmartView.UNSORTED,
    SmartView.DUPLICATES,
    SmartView.TRASH,
    SmartView.READ_NOT_CITED,
)

/**
 * Folds text to the form used for matching: NFKC compatibility form, lower
 * case. Compatibility forms expand, so e.g. ﬁ becomes "fi".
 */
fun normalizeForSearch(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFKC)
    .lowercase(Locale.ROOT)

/**
 * Splits a query on spaces into normalized, non-blank terms.
 */
fun searchTerms(query: String) = normalizeForSearch(query)
    .split(' ')
    .filter(String::isNotBlank)

/**
 * Makes equal strings across [documents] share one instance, so repeated
 * author names, sources and tags are held once.
 */
fun shareRepeatedValues(documents: List<MendeleyClient.RemoteDocument>): List<MendeleyClient.RemoteDocument> {
    val pool = HashMap<String, String>()
    // putIfAbsent returns the existing instance, or null on first sight, in which case s itself
    // becomes the shared one.
    fun share(s: String) = pool.putIfAbsent(s, s) ?: s
    // Empty lists are returned as they are, so no new list is built for them.
    fun share(list: List<String>) = if (list.isEmpty()) list else list.map(::share)
    // Documents are copied, never changed; the pool lives only for this call, so values are shared
    // across this list alone.
    return documents.map { document ->
        document.copy(
            authorNames = share(document.authorNames),
            source = document.source?.let(::share),
            tags = share(document.tags),
        )
    }
}
