/*
 * Answers Crossref work and title-query requests and arXiv id look-ups from in-memory maps. The
 * maps are filled by the add calls or by JSON files, and every answer is built under the object's
 * lock.
 */
package com.bradania.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the open paper look-ups the app makes when it adds a paper by link (ScoutAdd) and
 * when it renames a paper on add (RemotePaperLookup): Crossref's REST API (`/crossref/works/{doi}`
 * and `/crossref/works?query.bibliographic=…`, reached through `-Dbradania.crossref`) and arXiv's
 * query API (`/arxiv/api/query?id_list=…`, reached through `-Dbradania.arxiv`).
 *
 * It answers from the works and entries it is given ([addWork], [addArxiv], or a `works.json` and an
 * `arxiv.json` in the `-Dbradania.stubs.files` folder): `works.json` is an array of Crossref works as
 * Crossref gives them (the `message` of `/works/{doi}`, with `DOI`, `title`, `author`, `issued`, …);
 * `arxiv.json` an array of `{id, title, authors:[names], published, summary, doi}`. A work is answered
 * in Crossref's JSON envelope (an unknown DOI is Crossref's 404 `Resource not found.`); a title query
 * ranks the works by the query words their titles hold (none in common: an empty `items`). arXiv
 * answers an Atom feed with the entries of `id_list` it holds, a version suffix ignored (an unknown id:
 * a feed without entries).
 */
class PaperLookupStandIn {
    private val works = LinkedHashMap<String, JSONObject>()
    private val entries = LinkedHashMap<String, JSONObject>()

    /** Holds Crossref [work] under its `DOI` (matched without regard to case). */
    @Synchronized
    fun addWork(work: JSONObject) {
        works[work.getString("DOI").lowercase()] = work
    }

    /** Holds arXiv [entry] (`id`, `title`, `authors`, `published`, `summary`, `doi`) under its id. */
    @Synchronized
    fun addArxiv(entry: JSONObject) {
        entries[bareArxiv(entry.getString("id"))] = entry
    }

    /** Adds what a `works.json` (Crossref works) or an `arxiv.json` (arXiv entries) holds. */
    fun load(file: File) {
        val add: (JSONObject) -> Unit = if (file.name == "arxiv.json") ::addArxiv else ::addWork
        JSONArray(file.readText()).forEach { add(it as JSONObject) }
    }

    // ---- Crossref ---------------------------------------------------------------------------------

    @Synchronized
    fun crossref(call: Call, path: String) {
        if (call.method != "GET") throw Refusal(405, "GET only\n")
        if (path != "/works" && !path.startsWith("/works/")) throw Refusal(404, "Resource not found.")
        val doi = path.removePrefix("/works").removePrefix("/")
        if (doi.isNotEmpty()) {
            val work = works[doi.lowercase()] ?: throw Refusal(404, "Resource not found.")
            return call.json(200, envelope("work", work))
        }
        val words = words(call.param("query.bibliographic") ?: call.param("query").orEmpty())
        val rows = call.param("rows")?.toIntOrNull() ?: 20
        // Crossref ranks by its own relevance score, puts a `score` on each item and honours
        // `offset`. Here a work counts only the query words of three or more letters that its
        // title shares, no score is added and `offset` is ignored.
        val ranked = works.values
            .map { it to words(it.optJSONArray("title")?.optString(0).orEmpty()).count { w -> w in words } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        val select = call.param("select")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        val items = JSONArray()
        ranked.take(rows).forEach { (work, _) ->
            items.put(if (select == null) work else JSONObject(work, *select.filter(work::has).toTypedArray()))
        }
        call.json(200, envelope("work-list", JSONObject().put("total-results", ranked.size)
            .put("items-per-page", rows).put("items", items)))
    }

    private fun envelope(type: String, message: JSONObject) =
        JSONObject().put("status", "ok").put("message-type", type).put("message-version", "1.0.0").put("message", message)

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 }.toSet()

    // ---- arXiv -----------------------------------------------------------------------------------

    @Synchronized
    fun arxiv(call: Call, path: String) {
        if (path != "/api/query") throw Refusal(404, "no arXiv stand-in at $path\n")
        val ids = call.param("id_list").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val max = call.param("max_results")?.toIntOrNull() ?: 10
        val found = ids.mapNotNull { entries[bareArxiv(it)] }.take(max)
        val feed = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\" xmlns:arxiv=\"http://arxiv.org/schemas/atom\">\n")
            append("  <title type=\"html\">ArXiv Query: id_list=${esc(ids.joinToString(","))}</title>\n")
            append("  <opensearch:totalResults>${found.size}</opensearch:totalResults>\n")
            // Here startIndex is always 0 and `start` is ignored, unlike arXiv, which pages by
            // `start`. Entries also lack arXiv's `updated`, `category` and PDF link elements.
            append("  <opensearch:startIndex>0</opensearch:startIndex>\n")
            append("  <opensearch:itemsPerPage>$max</opensearch:itemsPerPage>\n")
            for (entry in found) {
                val id = entry.getString("id")
                append("  <entry>\n    <id>http://arxiv.org/abs/${esc(id)}</id>\n")
                append("    <published>${esc(entry.optString("published"))}</published>\n")
                append("    <title>${esc(entry.optString("title"))}</title>\n")
                append("    <summary>${esc(entry.optString("summary"))}</summary>\n")
                entry.optJSONArray("authors")?.forEach { append("    <author>\n      <name>${esc(it.toString())}</name>\n    </author>\n") }
                entry.optString("doi").takeIf { it.isNotEmpty() }?.let { append("    <arxiv:doi>${esc(it)}</arxiv:doi>\n") }
                append("    <link href=\"http://arxiv.org/abs/${esc(id)}\" rel=\"alternate\" type=\"text/html\"/>\n  </entry>\n")
            }
            append("</feed>\n")
        }
        call.text(200, "application/atom+xml; charset=utf-8", feed.toByteArray())
    }

    private fun bareArxiv(id: String) = id.trim().lowercase().removePrefix("arxiv:").replace(Regex("v[0-9]+$"), "")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
