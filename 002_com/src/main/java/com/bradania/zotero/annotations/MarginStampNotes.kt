/*
 * Chooses which pages of a paper to read margin stamps from, collects the stamp strings on those
 * pages, and turns them into search forms, keys and digests. paperPages picks candidate pages, and
 * paperStamps reads them either from an earlier scan result or by probing the leading pages. Store
 * wraps SharedPreferences, and Running tracks ids in progress.
 */
package com.bradania.zotero.annotations

import android.content.SharedPreferences

import androidx.core.content.edit

import com.bradania.zotero.reading.ReadingAstCache

import java.security.MessageDigest

object MarginStampNotes {
    fun paperPages(annotations: ByteArray?, pageCount: Int): Set<Int> {
        val annotated = annotations?.let { MarginStampCleanup.candidatePages(it) }.orEmpty()
        // Pages 0 and 1 are always added before out-of-range pages are dropped, so pageCount 1
        // yields just {0}.
        return (annotated.flatMap { MarginStampCleanup.withNext(it) } + listOf(0, 1))
            .filterTo(hashSetOf()) { it in 0 until pageCount }
    }

    internal suspend fun paperStamps(
        annotations: ByteArray?,
        pages: MarginStampCleanup.PageStamps,
        noted: ReadingAstCache.StampPages? = null,
    ): List<String> {
        val pageCount = pages.pageCount()
        val candidates = paperPages(annotations, pageCount)
        if (noted != null) {
            // Keeps candidates that the earlier scan found stamps on, plus candidates at or past
            // its scanned limit, which it has not checked.
            val ready = candidates.filterTo(hashSetOf()) { it in noted.pages || it >= noted.scanned }
            // Adds the two lowest stamped pages in range.
            ready += noted.pages.filter { it in 0 until pageCount }.sorted().take(2)
            return pages.on(ready).values.flatten().distinct()
        }
        val byPage = HashMap(pages.on(candidates))
        var inspected = 0
        // Look at the first pages one by one until two of them carry stamps.
        for (page in 0 until minOf(pageCount, STAMP_SEARCH_PAGES)) {
            if (inspected == 2) break
            // Reuses stamps already fetched for a candidate page, otherwise fetches that one page
            // and caches it so it joins the result.
            val stamps = if (page in candidates) byPage[page] else pages.on(setOf(page))[page]?.also { byPage[page] = it }
            if (!stamps.isNullOrEmpty()) inspected++
        }
        return byPage.values.flatten().distinct()
    }

    /**
     * Keeps both the trimmed and the HTML-escaped form of each stamp and drops forms under 16
     * characters.
     */
    fun htmlForms(stamps: Collection<String>): List<String> =
        (stamps.map(String::trim) + stamps.map { escapeHtml(it.trim()) })
            .filter { it.length >= 16 }
            .distinct()

    fun escapeHtml(text: String): String = buildString {
        for (c in text) {
            append(when (c) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                '"' -> "&quot;"
                else -> c
            })
        }
    }

    fun store(prefs: SharedPreferences) = object : Store {
        override fun get(key: String) = prefs.getString(key, null)
        override fun set(key: String, value: String?) = prefs.edit { if (value == null) remove(key) else putString(key, value) }
    }

    fun id(vararg parts: String) = parts.joinToString("\u001F")

    /**
     * Sorting the distinct stamps makes the hash ignore order and duplicates.
     */
    fun digest(stamps: Collection<String>) = MessageDigest.getInstance("SHA-256")
        .digest(stamps.distinct().sorted().joinToString("\u001F").toByteArray())
        .joinToString("") { value -> "%02x".format(value) }

    interface Store {
        fun get(key: String): String?
        fun set(key: String, value: String?)
    }

    class Running {
        private val ids = hashSetOf<String>()

        /**
         * Returns false when the id is already running.
         */
        fun start(id: String) = synchronized(ids) { ids.add(id) }
        fun finish(id: String) {
            synchronized(ids) { ids.remove(id) }
        }
    }

    const val STAMP_SEARCH_PAGES = 6
}
