package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient
import java.text.Normalizer
import java.util.Locale

/** NFKC-normalizes [s] and lowercases it, so search text and haystacks compare alike. */
internal fun normalizeForSearch(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase(Locale.ROOT)

/**
 * Splits a search query into its normalized, non-blank terms; the caller checks each term
 * against the normalized haystack.
 */
internal fun searchTerms(query: String): List<String> =
    normalizeForSearch(query).split(' ').filter { it.isNotBlank() }

/** Smart views whose contents are not answered by the listing itself. */
internal val ASKED_ELSEWHERE: Set<SmartView> = setOf(SmartView.UNSORTED, SmartView.DUPLICATES, SmartView.TRASH)

/**
 * Copies [documents] so that equal author names, sources and tags share one String
 * instance each.
 */
internal fun shareRepeatedValues(documents: List<MendeleyClient.RemoteDocument>): List<MendeleyClient.RemoteDocument> {
    // The pool lives for one call, so sharing only spans the documents passed together.
    val pool = HashMap<String, String>()
    // putIfAbsent returns the instance already pooled, or null on first sight, in which case this
    // string becomes the shared one.
    fun String.shared() = pool.putIfAbsent(this, this) ?: this
    // Empty lists are returned as they are rather than mapped into a fresh empty list.
    fun List<String>.shared() = if (isEmpty()) this else map { it.shared() }
    return documents.map {
        it.copy(source = it.source?.shared(), authorNames = it.authorNames.shared(), tags = it.tags.shared())
    }
}
