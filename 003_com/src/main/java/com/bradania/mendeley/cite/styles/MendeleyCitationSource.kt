package com.bradania.mendeley.cite.styles

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * A [CitationFormatSource] that formats the references it can find through [kept].
 *
 * When a [fetch] is supplied, the askable ids that [kept] does not yet hold are fetched first.
 * Local records, sample references and imported ones are never asked about.
 */
class MendeleyCitationSource(
  /** Pulls one library reference in so [kept] can see it. Returns whether it did. */
  private val fetch: (suspend (id: String) -> Boolean)?,
  /**
   * Upper bound on the time spent fetching missing references.
   *
   * A value below zero is clamped to zero.
   */
  private val timeoutMillis: Long,
  /** The library's references, by id. */
  private val kept: (String) -> JSONObject?,
) : CitationFormatSource {
  override suspend fun references(requests: List<CiteRequest>, style: CitationStyle): Map<String, FormattedReference> {
    val wanted = askable(requests)
    if (fetch != null) {
      val missing = withContext(Dispatchers.IO) {
        // kept may block, so the lookup runs on the IO dispatcher; only ids with no record yet are
        // fetched.
        wanted.filter { kept(it) == null }
      }
      // Sorting fixes the order ids queue for permits, independent of request order.
      if (missing.isNotEmpty()) fetchAll(missing.sorted(), fetch, timeoutMillis)
    }

    return withContext(Dispatchers.IO) {
      requests.mapNotNull { request ->
        if (request.record.local || request.id == null || request.id !in wanted) return@mapNotNull null
        // Derive the links from the document ids before formatting.
        val record = (kept(request.id) ?: return@mapNotNull null).withLinksFromDocumentIds()
        request.id to formatReference(record, style)
      }.toMap()
    }
  }

  companion object {
    /** Number of fetches allowed in flight at once. */
    const val PARALLEL_FETCHES = 4

    /** The library reference [document] in [style]; fields it lacks stay empty. */
    private fun formatReference(document: JSONObject, style: CitationStyle): FormattedReference {
      val item = CiteItemMendeley.item(document, CiteRecord(title = ""), document.optString("id"))
      return FormattedReference(
        entry = CiteFormatter.bibliography(item, style),
        citation = CiteFormatter.citation(item, style),
        origin = FormattedReference.Origin.LIBRARY,
      )
    }

    /**
     * A copy of this document whose links include those its identifiers name: a DOI link, then
     * an arXiv link, after the document's own websites.
     */
    private fun JSONObject.withLinksFromDocumentIds(): JSONObject {
      val ids = optJSONObject("identifiers") ?: return this
      val links = listOfNotNull(
        ids.optString("doi").trim().takeIf { it.isNotEmpty() }?.let { "https://doi.org/$it" },
        ids.optString("arxiv").trim().takeIf { it.isNotEmpty() }?.let { "https://arxiv.org/abs/$it" },
      )
      if (links.isEmpty()) return this
      val copy = JSONObject(toString())
      val websites = copy.optJSONArray("websites") ?: org.json.JSONArray().also { copy.put("websites", it) }
      val present = (0 until websites.length()).map { websites.optString(it) }.toSet()
      links.filterNot { it in present }.forEach { websites.put(it) }
      return copy
    }

    /** Id prefix of sample references, which have no server record to ask about. */
    const val SAMPLE_ID_PREFIX = "sample-"

    /** The ids worth asking about: not local records, sample references or imported ("local:") ones. */
    fun askable(requests: List<CiteRequest>): Set<String> =
      requests.mapNotNullTo(linkedSetOf()) { r ->
        r.id?.takeUnless {
          // Ids are deduplicated by the linked set, so an id cited twice is fetched once.
          r.record.local || it.startsWith(SAMPLE_ID_PREFIX) || it.startsWith("local:")
        }
      }

    /**
     * Fetches the given ids [PARALLEL_FETCHES] at a time, giving up on whatever is still running
     * once [timeoutMillis] has passed.
     */
    private suspend fun fetchAll(
      ids: List<String>,
      fetch: suspend (String) -> Boolean,
      timeoutMillis: Long,
    ) {
      // On timeout every still-running or queued fetch is cancelled and the result is discarded;
      // formatting then proceeds with whatever kept already holds.
      withTimeoutOrNull(timeoutMillis.coerceAtLeast(0)) {
        // Created per call, so concurrent calls to references each get their own four permits.
        val gate = Semaphore(PARALLEL_FETCHES)
        coroutineScope {
          // Cancellation must propagate; any other failure only leaves that record unfetched.
          ids.map { id ->
            async {
              gate.withPermit {
                try {
                  fetch(id)
                } catch (e: CancellationException) {
                  // A timeout or caller cancellation arrives as CancellationException; rethrowing
                  // it lets withTimeoutOrNull and the scope stop, where the generic catch below
                  // would swallow it.
                  throw e
                } catch (e: Exception) {
                  // A failing fetch yields false so one bad id neither cancels its siblings
                  // through the shared coroutineScope nor aborts the formatting that follows.
                  false
                }
              }
            }
          }.forEach { it.await() }
        }
      }
    }
  }
}
