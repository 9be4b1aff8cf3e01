package com.bradania.zotero.reader

import com.bradania.zotero.util.percentEncode
import com.bradania.zotero.util.sha256Hex16
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Looks up the PDB entries deposited with a paper's DOI (RCSB full-text search), PDB entry
 * details (title and experimental method) and PubChem compound CIDs, caching each answer on
 * disk for [TTL_MILLIS].
 * A non-success HTTP response throws [StructureLookupException] carrying the status code.
 */
class StructureLookup(
    private val cacheDir: File,
    private val fetch: suspend (StructureRequest) -> StructureResponse = okHttpStructureFetch,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    suspend fun deposited(doi: String): List<String> {
        // The DOI is hashed, not used raw, because it contains slashes that would be read as
        // directories.
        val file = File(File(cacheDir, DOI_DIR), "${sha16(doi)}.json")
        // A fresh record with no "ids" array falls through and refetches rather than returning
        // empty.
        cached(file)?.optJSONArray("ids")?.let { return List(it.length(), it::getString) }
        val response = fetch(
            StructureRequest(RCSB_SEARCH_URL, "POST", searchBody(doi), headers(CONTENT_TYPE_JSON)),
        )
        val ids = when (response.status) {
            // A 204 is cached as an empty list, so a DOI with no deposits is not searched again
            // until the TTL passes.
            204 -> emptyList() // no results
            in 200..299 -> {
                val result = JSONObject(response.body.decodeToString()).optJSONArray("result_set")
                result?.let {  // PDB IDs are kept upper-case
                    // Results without an identifier become empty strings and are dropped by the
                    // filter below.
                    List(it.length()) { i -> it.optJSONObject(i)?.optString("identifier").orEmpty().uppercase() }
                        .filter(String::isNotEmpty)
                }.orEmpty()
            }
            else -> throw StructureLookupException(response.status)
        }
        // The time is recorded after the fetch, so the TTL counts from when the answer arrived.
        write(file, JSONObject().put("ids", ids).put("at", now()))
        return ids
    }

    /** Null when RCSB has no such entry (HTTP 404). */
    suspend fun entry(pdb: String): StructureEntry? {
        // Upper-casing first makes "1abc" and "1ABC" share one cache file and one StructureEntry
        // id.
        val id = pdb.uppercase()
        val file = entryFile(id)
        // A cached found=false record makes entryOf return null here, matching a fresh 404.
        cached(file)?.let { return entryOf(id, it) }
        val response = fetch(StructureRequest("$RCSB_DATA_URL$id", headers = headers()))
        val record = when (response.status) {
            // A 404 is cached as found=false, so a missing entry stays null for TTL_MILLIS without
            // refetching.
            404 -> JSONObject().put("found", false)
            in 200..299 -> JSONObject(response.body.decodeToString()).let { core ->
                JSONObject()
                    .put("found", true)
                    .putOpt("title", core.optJSONObject("struct")?.optString("title")?.trim()?.takeIf(String::isNotEmpty))
                    .putOpt("method",
                        core.optJSONArray("exptl")?.optJSONObject(0)?.optString("method")?.trim()?.takeIf(String::isNotEmpty))
            }
            else -> throw StructureLookupException(response.status)
        }
        write(file, record.put("at", now()))
        return entryOf(id, record)
    }

    /** Cache-only read; never fetches. */
    fun cachedEntry(pdb: String): StructureEntry? {
        // Same upper-casing as entry, so both read the same file.
        val id = pdb.uppercase()
        val record = cached(entryFile(id)) ?: return null
        return entryOf(id, record)
    }

    /**
     * The first PubChem CID for [name], or null when PubChem knows no such compound.
     * Only found CIDs are cached.
     */
    suspend fun compound(name: String): Long? {
        // The name is trimmed and lower-cased for the cache key but only trimmed for the request,
        // so differently cased spellings share one cache file.
        val file = File(File(cacheDir, PUBCHEM_DIR), "${sha16(name.trim().lowercase())}.json")
        cached(file)?.let { return it.getLong("cid") }
        val response = fetch(StructureRequest(pubchemUrl(name.trim()), headers = headers()))
        val cid = when (response.status) {
            404 -> null
            in 200..299 -> JSONObject(response.body.decodeToString())
                .optJSONObject("IdentifierList")?.optJSONArray("CID")
                ?.takeIf { it.length() > 0 }?.optLong(0)?.takeIf { it > 0 }
            else -> throw StructureLookupException(response.status)
        }
        // A PubChem miss is not written, so an unknown name is fetched again on every call rather
        // than staying null for TTL_MILLIS.
        cid?.let { write(file, JSONObject().put("cid", it).put("at", now())) }
        return cid
    }

    private fun entryFile(id: String) = File(File(cacheDir, PDB_DIR), "$id.json")

    // Null when the record is not marked found; blank title or method becomes null.
    private fun entryOf(id: String, record: JSONObject) = record
        .takeIf { it.optBoolean("found") }
        ?.let { StructureEntry(id, it.optString("title").takeIf(String::isNotEmpty), it.optString("method").takeIf(String::isNotEmpty)) }

    private fun cached(file: File): JSONObject? {
        if (!file.isFile) return null
        // An unreadable or corrupt cache file is treated as absent and is overwritten by the next
        // fetch.
        val record = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        // A missing or non-numeric "at" reads as -1, so records lacking a timestamp never count as
        // cached.
        val at = record.optLong("at", -1L)  // records older than TTL_MILLIS count as missing
        return record.takeIf { at >= 0 && now() - at <= TTL_MILLIS }
    }

    private fun write(file: File, record: JSONObject) {
        // Cache write failures are swallowed; the fetched answer is still returned, only uncached.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(record.toString())
        }
    }

    private fun headers(contentType: String? = null): Map<String, String> =
        buildMap {
            put("User-Agent", USER_AGENT)
            put("Accept", "application/json")
            contentType?.let { put("Content-Type", it) }
        }

    companion object {
        // Each host is overridable via a system property (bradania.rcsb.search, bradania.rcsb.data, bradania.pubchem).
        val RCSB_SEARCH_URL = host("bradania.rcsb.search", "https://search.rcsb.org") + "/rcsbsearch/v2/query"
        val RCSB_DATA_URL = host("bradania.rcsb.data", "https://data.rcsb.org") + "/rest/v1/core/entry/"
        val PUBCHEM_URL = host("bradania.pubchem", "https://pubchem.ncbi.nlm.nih.gov") + "/rest/pug/compound/name/"

        private fun host(property: String, default: String) = (System.getProperty(property) ?: default).trimEnd('/')
        const val CONTENT_TYPE_JSON = "application/json"
        const val USER_AGENT = "Reader (https://reader.example)"
        const val TIMEOUT_SECONDS = 10L
        /**
         * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
         */
        const val TTL_MILLIS = 30L * 24 * 60 * 60 * 1_000
        const val DOI_DIR = "structures/doi"  // doi hash → PDB ids (DOI_DIR/<hash>.json)
        const val PDB_DIR = "structures/pdb"  // PDB id → entry detail (PDB_DIR/<id>.json)
        const val PUBCHEM_DIR = "structures/pubchem"  // compound name hash → CID (PUBCHEM_DIR/<hash>.json)

        // RCSB search body: a terminal exact-match on the paper's DOI against each entry's
        // primary citation, returning up to 25 entries.
        fun searchBody(doi: String): String =
            """{"query":{"type":"terminal","service":"text","parameters":""" +
                """{"attribute":"rcsb_primary_citation.pdbx_database_id_DOI",""" +
                """"operator":"exact_match","value":${JSONObject.quote(doi)}}},""" +
                """"return_type":"entry","request_options":{"paginate":{"start":0,"rows":25}}}"""

        // PubChem PUG REST compound-name lookup returning CIDs; unreserved characters stay raw.
        fun pubchemUrl(name: String): String =
            PUBCHEM_URL + percentEncode(name, "-._~") + "/cids/JSON"

        fun sha16(text: String): String = sha256Hex16(text)
    }
}

/**
 * The OkHttp client behind the structure lookup, built on first use.
 *
 * Short timeouts bound a hang. callTimeout also covers a slow-drip socket
 * that keeps readTimeout happy. retryOnConnectionFailure(false) stops a
 * failed connection from being replayed automatically.
 */
internal val structureClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(StructureLookup.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(StructureLookup.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(StructureLookup.TIMEOUT_SECONDS, TimeUnit.SECONDS).retryOnConnectionFailure(false).build()
}

/**
 * The structure fetch over OkHttp: a [StructureRequest] is sent as an
 * `okhttp3` call and answered as a [StructureResponse], so callers stay
 * free of OkHttp types. The blocking `execute()` runs on [Dispatchers.IO].
 */
val okHttpStructureFetch: suspend (StructureRequest) -> StructureResponse = { request ->
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(request.url)
        // header() replaces rather than appends, so each name appears once.
        for ((header, value) in request.headers) builder.header(header, value)
        // Only POST carries a body; any other method, including one spelled in lower case, is sent
        // as a GET with no body.
        if (request.method == "POST") {
            // A POST with a null body still sends an empty JSON-typed body, since OkHttp requires
            // one for POST.
            builder.post((request.body ?: "").toRequestBody("application/json".toMediaType()))
        }
        // use closes the response, releasing its connection; a non-2xx status is returned as data
        // rather than thrown, so callers judge it by status.
        structureClient.newCall(builder.build()).execute().use { response ->
            StructureResponse(response.code, response.body.bytes())
        }
    }
}
