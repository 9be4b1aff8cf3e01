package com.bradania.zotero.annotations

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.zotero.pdf.OpenPdfDocument
import java.io.Closeable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the [AnchorGlyphAddress] boundary for one open PDF: at most one open per call, and never
 * when there is nothing to do.
 *
 * [plan] skips subjects whose keys are already settled, so a call with nothing left to settle
 * never opens the document. [land] caches what it resolves, so repeated calls on the same rows
 * answer from memory for the life of this instance.
 */
internal class GlyphAddressing(private val open: suspend () -> AnchorGlyphAddress.Pages?)
{
    // Both mutable tables are only touched under [lock].
    private val lock = Mutex()
    private val landed = HashMap<String, List<IntRange>?>()
    private val settled = HashSet<String>()
    private var unavailable = false

    private suspend fun pages(): AnchorGlyphAddress.Pages?
    {
        if (unavailable) return null
        // Once opening fails, the flag stays set for the life of this instance, so later calls
        // return null without trying to open again.
        return open().also { if (it == null) unavailable = true }
    }

    /**
     * Plans the entries for the given subjects against a freshly opened page list. Empty when no
     * subject has an unsettled key, or when the document could not be opened.
     */
    suspend fun plan(subjects: List<AnchorSubject>, sha1: String): List<AnchorGlyphAddress.Entry>? =
        lock.withLock {
            // Subjects whose key exists and is not yet settled.
            val unset = subjects.filter { subject ->
                AnchorGlyphAddress.key(subject, sha1)?.let { it !in settled } ?: false
            }
            // Returning before the open keeps a call with nothing to settle from touching the
            // document.
            if (unset.isEmpty()) return@withLock emptyList()
            val pages = pages() ?: return@withLock emptyList()
            try
            {
                // The full subject list is passed, not just the unsettled ones; the filter above
                // only decides whether opening is worth it.
                AnchorGlyphAddress.plan(subjects, sha1, pages, settled)
            }
            finally
            {
                (pages as? Closeable)?.close()
            }
        }

    /**
     * Fills in the characters of text-markup rows whose address resolves on this document,
     * caching each result per row, address version and page. Rows that cannot be landed come back
     * unchanged; when none was landed, the input list itself is returned.
     */
    suspend fun land(rows: List<StoredHighlight>): List<StoredHighlight> = lock.withLock {
        var pages: AnchorGlyphAddress.Pages? = null
        var asked = false
        var any = false
        val out = ArrayList<StoredHighlight>(rows.size)
        try
        {
            for (row in rows)
            {
                val address = row.address
                if (address != null && AnnotationKind.isTextMarkup(row.kind))
                {
                    val vk = address.page(row.pageIndex)
                    if (vk != null)
                    {
                        // The key includes the address version and the resolved page value, so a
                        // changed address or page misses the cache instead of reusing stale
                        // characters.
                        val cacheKey = "${row.id}|${address.v}|$vk"
                        val chars = if (cacheKey in landed) landed[cacheKey]
                        else
                        {
                            // The page list is opened at most once per call.
                            if (!asked)
                            {
                                asked = true
                                // When opening fails, pages stays null and every uncached row in
                                // this call falls through unchanged.
                                pages = pages()
                            }
                            pages?.let {
                                // A null result is cached as well, so a row that does not land is
                                // not retried on later calls.
                                AnchorGlyphAddress.land(address, row.pageIndex, it)
                                    .also { landed[cacheKey] = it }
                            }
                        }
                        // A cached null also lands here and leaves the row as it was.
                        if (chars != null)
                        {
                            any = true
                            out.add(row.copy(glyphCharacters = chars))
                            continue
                        }
                    }
                }
                out.add(row)
            }
        }
        finally
        {
            (pages as? Closeable)?.close()
        }
        // Returning the input list when nothing landed lets callers detect "no change" by
        // identity.
        if (any) out else rows
    }

    companion object
    {
        /**
         * A factory for one open PDF, opening its page list lazily only when a call needs it. The
         * cache and the unavailable-flag of the returned instance hold across its calls.
         */
        fun of(pdf: OpenPdfDocument): GlyphAddressing = GlyphAddressing { openGlyphPages(pdf) }
    }
}
