package com.bradania.mendeley.webdav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.Collator
import java.text.Normalizer
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl

/**
 * Drives the browser screen: remembers the open folder (seeded from the last session),
 * fetches each level with a depth-1 `PROPFIND`, splits the answer into subfolders and
 * candidate PDFs, orders it, and holds the selection. Compose observes every `by
 * mutableStateOf` field directly, so the screen simply reads them.
 */
class WebDavBrowser(
    val server: ServerUrl,
    private val client: WebDavClient,
    private val settings: WebDavSettings? = null,
    private val collator: Comparator<String> = nameOrder(),
) {
    /** The folder on screen, encoded path included. */
    var folder by mutableStateOf(start(server.base, settings?.lastFolder))
        private set

    var state by mutableStateOf<State>(State.Loading)
        private set

    var sort by mutableStateOf(WebDavSort.NAME)

    /** Selected files, in selection order. Folders are never selected. */
    var selection by mutableStateOf<List<WebDavItem>>(emptyList())
        private set

    val items: List<WebDavItem>
        get() = (state as? State.Listed)?.entries?.let { sorted(it, sort, collator) } ?: emptyList()

    /** The breadcrumb trail from the server root to [folder]; length 1 means "at the root". */
    val crumbs: List<Crumb>
        get() = crumbs(server.base, folder)

    val parent: HttpUrl?
        get() = crumbs.dropLast(1).lastOrNull()?.url

    private var loads = 0

    /**
     * Lists [target] and makes it the open folder. A stale response never wins — only the
     * newest load writes state.
     */
    suspend fun open(target: HttpUrl = folder) {
        // Each call takes a new ticket before suspending, so a slower earlier request can tell on
        // return that a newer one has started.
        val load = ++loads
        folder = target
        state = State.Loading

        val next = try {
            val answer = client.propfind(target, 1, Multistatus.LISTING_PROPS)
            val multistatus = answer.multistatus
            if (multistatus == null) {
                // A response that parsed to nothing is not a listing.
                State.Failed(WebDavProblem.Failure(WebDavProblem.NOT_FOUND))
            } else {
                val (entries, truncated) = listing(multistatus, server.base)
                State.Listed(entries, truncated)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of being reported
            // as a listing failure.
            throw e
        } catch (e: Exception) {
            State.Failed(WebDavProblem.ofListing(e))
        }

        // Dropped when a newer load has begun; that load owns state and will write its own result.
        if (load != loads) return
        state = next

        // Only a folder that actually opened is worth coming back to.
        if (next is State.Listed) settings?.lastFolder = target.encodedPath
    }

    // ---- Selection -----------------------------------------------------------------------------

    /** Files are multi-selected; folders are navigated into instead, so they cannot be selected. */
    fun toggle(item: WebDavItem) {
        if (item.isFolder) return
        // Identity is by path, so a re-fetched item with new metadata still matches its earlier
        // selection.
        selection = if (selection.any { it.path == item.path }) {
            selection.filterNot { it.path == item.path }
        } else {
            selection + item
        }
    }

    fun isSelected(item: WebDavItem): Boolean = selection.any { it.path == item.path }

    // ---- State ---------------------------------------------------------------------------------

    sealed interface State {
        data object Loading : State
        class Listed(val entries: List<WebDavItem>, val truncated: Boolean) : State
        class Failed(val failure: WebDavProblem.Failure) : State
    }

    class Crumb(val name: String, val url: HttpUrl) {
        /**
         * Kept constant so crumb names and URLs stay out of logs.
         */
        override fun toString(): String = "Crumb"
    }

    /**
     * Only the server kind is shown, keeping the URL out of logs.
     */
    override fun toString(): String = "WebDavBrowser(${server.kind.wire})"

    companion object {
        /** Cap on entries listed per folder. */
        const val MAX_ENTRIES: Int = 5000

        /**
         * Splits the children of a depth-1 answer into folders and candidate PDFs, and reports
         * whether the listing was cut at [MAX_ENTRIES].
         */
        fun listing(multistatus: Multistatus, origin: HttpUrl): Pair<List<WebDavItem>, Boolean> {
            val children = multistatus.children
            val items = children
                .take(MAX_ENTRIES)
                .mapNotNull { entry ->
                    // A per-resource status that isn't OK (a 404 or 403 inside a 207) has no
                    // usable properties.
                    if (entry.status != null && entry.status != 200) return@mapNotNull null
                    if (!entry.isCollection && !isPdf(entry)) return@mapNotNull null

                    // Re-anchor the server's href on [origin] rather than its scheme and host.
                    // The encoded path is kept verbatim, so the segments never round-trip
                    // through a decode and come out double-encoded.
                    val path = if (entry.isCollection && !entry.hrefRaw.endsWith("/")) {
                        "${entry.hrefRaw}/"
                    } else {
                        entry.hrefRaw
                    }
                    // An href that the URL builder rejects drops that row rather than failing the
                    // whole listing.
                    val url = runCatching { origin.newBuilder().encodedPath(path).build() }
                        .getOrNull()
                        ?: return@mapNotNull null

                    WebDavItem(
                        name = entry.displayName?.takeIf { it.isNotBlank() } ?: entry.name,
                        url = url,
                        isFolder = entry.isCollection,
                        size = entry.contentLength,
                        modified = entry.lastModified,
                        etag = entry.etag,
                    )
                }
                // Keep one row per path.
                .distinctBy { it.path }
            // Truncation is judged on the raw child count, so the flag can be set even if
            // filtering left fewer than MAX_ENTRIES rows.
            return items to (children.size > MAX_ENTRIES)
        }

        /** Whether a member is worth listing: its name ends in `.pdf` or its MIME type is PDF. */
        fun isPdf(entry: Multistatus.Entry): Boolean {
            if (entry.name.endsWith(".pdf", ignoreCase = true)) return true
            // Parameters such as "; charset=" are stripped before the MIME type is compared.
            val mime = entry.contentType?.substringBefore(';')?.trim()
            return mime.equals("application/pdf", ignoreCase = true)
        }

        /** Sorts folders first, then by the supplied order. */
        fun sorted(
            items: List<WebDavItem>,
            sort: WebDavSort,
            collator: Comparator<String> = nameOrder(),
        ): List<WebDavItem> {
            // Collation at secondary strength can call two distinct names equal (differing only in
            // case), so the plain string compare breaks the tie and keeps the order stable and
            // total.
            val byName: Comparator<WebDavItem> = compareBy<WebDavItem, String>(collator) { it.name }
                .thenBy { it.name }
            val order = when (sort) {
                WebDavSort.NAME -> byName
                WebDavSort.DATE ->
                    compareByDescending<WebDavItem, Long?>(nullsFirst(naturalOrder())) { it.modified }
                        .then(byName)
            }
            // Folders sort ahead of files because false orders before true; within each group the
            // chosen order applies.
            return items.sortedWith(compareBy<WebDavItem> { !it.isFolder }.then(order))
        }

        /** The trail from the server [base] down to [folder]. */
        fun crumbs(base: HttpUrl, folder: HttpUrl): List<Crumb> {
            val top = Crumb(base.host, base)
            val baseSegments = base.encodedPathSegments.filter { it.isNotEmpty() }
            val folderSegments = folder.encodedPathSegments.filter { it.isNotEmpty() }
            // A folder outside the base gets only the root crumb, so parent is null there.
            if (!isUnder(baseSegments, folderSegments)) return listOf(top)

            // One crumb per segment below the base; e.g. base /dav/ and folder /dav/a/b/ give
            // crumbs for /dav/a/ and /dav/a/b/.
            val rest = ((baseSegments.size until folderSegments.size)).map { at ->
                val url = folder.newBuilder()
                    .encodedPath("/" + folderSegments.take(at + 1).joinToString("/") + "/")
                    .build()
                // The label is decoded; the URL it points to keeps the encoded path.
                Crumb(Multistatus.percentDecode(folderSegments[at]), url)
            }
            return listOf(top) + rest
        }

        /**
         * Opens on the last folder the user was browsing, but only if it is an absolute path
         * still under the configured base path; otherwise on [base].
         */
        fun start(base: HttpUrl, lastFolder: String?): HttpUrl {
            // Relative or missing paths fall back to the base, as does any path the builder
            // rejects.
            if (lastFolder == null || !lastFolder.startsWith("/")) return base
            val target = runCatching { base.newBuilder().encodedPath(lastFolder).build() }.getOrNull()
                ?: return base
            val baseSegments = base.encodedPathSegments.filter { it.isNotEmpty() }
            val targetSegments = target.encodedPathSegments.filter { it.isNotEmpty() }
            return if (isUnder(baseSegments, targetSegments)) target else base
        }

        private fun isUnder(base: List<String>, segments: List<String>): Boolean {
            // A path shorter than the base can't be under it; equal length means the base itself.
            if (segments.size < base.size) return false
            // Segments are compared percent-decoded and NFC-normalized, so encoding and
            // Unicode composition differences don't count as a mismatch.
            return base.indices.all { comparable(base[it]) == comparable(segments[it]) }
        }

        private fun comparable(segment: String): String =
            Normalizer.normalize(
                Multistatus.percentDecode(segment),
                Normalizer.Form.NFC,
            )

        /** User-visible name order: locale collation at secondary strength. */
        fun nameOrder(): Comparator<String> {
            val collator = Collator.getInstance()
            // Secondary strength ignores case but still tells accents apart.
            collator.strength = Collator.SECONDARY
            return Comparator { a, b -> collator.compare(a, b) }
        }
    }
}
