/*
 * Serves RCSB search, RCSB entry and PubChem name look-ups from in-memory tables. Unlike RCSB's
 * full-text search, a query here only matches whole stored DOIs, ignoring case, and every hit
 * scores 1.0.
 */
package com.bradania.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the structure databases the Zotero reader looks things up in (StructureLookup):
 * RCSB's full-text search (`POST /rcsbsearch/v2/query`) and entry data (`GET /rest/v1/core/entry/{id}`),
 * and PubChem's compound-name look-up (`GET /rest/pug/compound/name/{name}/cids/JSON`).
 *
 * It searches a small table of entries and compounds it is given ([addEntry], [addCompound], or a
 * `structures.json` in the `-Dbradania.stubs.files` folder: `{"entries":[{id,title,method,doi}],
 * "compounds":[{name,cid}]}`): a search matches entries whose DOI equals the query's value (204 when
 * none), an unknown entry or compound is a 404.
 */
class StructureStandIn {
    private val entries = LinkedHashMap<String, JSONObject>()
    private val compounds = HashMap<String, Long>()

    /** Adds PDB entry [id] deposited with the paper [doi]. */
    @Synchronized
    fun addEntry(id: String, title: String, method: String, doi: String) {
        entries[id.uppercase()] = JSONObject().put("title", title).put("method", method).put("doi", doi)
    }

    /** Adds compound [name] (matched without regard to case) with PubChem id [cid]. */
    @Synchronized
    fun addCompound(name: String, cid: Long) {
        compounds[name.trim().lowercase()] = cid
    }

    /** Adds what a `structures.json` holds. */
    fun load(file: File) {
        val table = JSONObject(file.readText())
        table.optJSONArray("entries")?.forEach { (it as JSONObject).let { e -> addEntry(e.getString("id"), e.optString("title"), e.optString("method"), e.getString("doi")) } }
        table.optJSONArray("compounds")?.forEach { (it as JSONObject).let { c -> addCompound(c.getString("name"), c.getLong("cid")) } }
    }

    @Synchronized
    fun search(call: Call) {
        if (call.method != "POST") throw Refusal(405, "POST only\n")
        val doi = call.jsonObject().optJSONObject("query")?.optJSONObject("parameters")?.optString("value")
            ?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "query.parameters.value missing\n")
        val hits = entries.filterValues { it.getString("doi").equals(doi, ignoreCase = true) }.keys
        if (hits.isEmpty()) return call.empty(204)
        val resultSet = JSONArray()
        hits.forEach { resultSet.put(JSONObject().put("identifier", it).put("score", 1.0)) }
        call.json(200, JSONObject().put("query_id", java.util.UUID.randomUUID().toString()).put("result_type", "entry")
            .put("total_count", hits.size).put("result_set", resultSet))
    }

    @Synchronized
    fun entry(call: Call, id: String) {
        val entry = entries[id.uppercase()] ?: throw Refusal.json(404, JSONObject().put("status", 404).put("message", "No data found for entry $id"))
        // Only the id, title and experimental method are given, where RCSB's entry data holds many
        // more fields.
        call.json(200, JSONObject().put("rcsb_id", id.uppercase())
            .put("struct", JSONObject().put("title", entry.getString("title")))
            .put("exptl", JSONArray().put(JSONObject().put("method", entry.getString("method")))))
    }

    /** [path] is what follows `/rest/pug/compound/name/`: `{name}/cids/JSON`. */
    @Synchronized
    fun compound(call: Call, path: String) {
        if (!path.endsWith("/cids/JSON")) throw Refusal(400, "only {name}/cids/JSON\n")
        val cid = compounds[path.removeSuffix("/cids/JSON").trim().lowercase()]
            ?: throw Refusal.json(404, JSONObject().put("Fault", JSONObject().put("Code", "PUGREST.NotFound").put("Message", "No CID found")))
        call.json(200, JSONObject().put("IdentifierList", JSONObject().put("CID", JSONArray().put(cid))))
    }
}
