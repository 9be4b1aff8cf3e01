package com.bradania.mendeley.paperadd

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.rename.ArxivLookup
import org.json.JSONObject

/** The remote calls the add flow makes: catalog and metadata lookups, and creating the
 *  document. */
interface ScoutAddApi {
    /** Documents Mendeley credits by DOI or arXiv id. */
    suspend fun catalogDocuments(doi: String?, arxiv: String?): List<JSONObject>

    /**
     * Work metadata Crossref holds for [doi].
     */
    suspend fun crossrefWork(doi: String): JSONObject?

    /**
     * The arXiv entry for [id].
     */
    suspend fun arxivEntry(id: String): ArxivLookup.Entry?

    /** Creates a document from [body]. */
    suspend fun createDocument(body: JSONObject): MendeleyClient.RemoteDocument
}
