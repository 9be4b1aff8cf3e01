/*
 * Serves the add API by passing each call straight on: catalog search and document creation go to
 * the Mendeley client, and metadata lookups go to the Crossref or arXiv lookup, with no state kept
 * here.
 */
package com.bradania.mendeley.paperadd

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.rename.ArxivLookup
import com.bradania.mendeley.rename.CrossrefLookup
import org.json.JSONObject

class ScoutLiveAddApi(
    private val client: MendeleyClient,
    private val crossref: CrossrefLookup = CrossrefLookup(),
    private val arxiv: ArxivLookup = ArxivLookup(),
) : ScoutAddApi {
    override suspend fun catalogDocuments(doi: String?, arxiv: String?) =
        client.catalogDocuments(doi, arxiv)

    override suspend fun crossrefWork(doi: String) = crossref.work(doi)

    /**
     * Here arxiv is the lookup field, while in catalogDocuments the same name is the identifier
     * parameter that shadows it.
     */
    override suspend fun arxivEntry(id: String) = arxiv.entry(id)

    override suspend fun createDocument(body: JSONObject) = client.createDocument(body)
}
