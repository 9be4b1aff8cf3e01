/*
 * Answers the citation-fetching interface with requests to the Zotero web API's items endpoint in
 * the user's library, or in a group library when a group id is given. versions asks for a
 * key-to-version object, and formatted asks for JSON that includes bib, citation and data in the
 * style's Zotero id and locale, then parses it into items. Both return empty results without a
 * request when no keys are given.
 */
package com.bradania.zotero.cite.styles

import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConfig
import com.bradania.zotero.zotero.ZoteroTransport

/** [ZoteroCitationFetching] over the Zotero web API, as the account of [client]. */
class ZoteroCitationRemote(private val client: ZoteroClient) : ZoteroCitationFetching {

    /**
     * The transport is built on first use. The key is passed as a lambda, so the transport can ask
     * the client for it when needed instead of receiving a fixed value here.
     */
    private val transport: ZoteroTransport by lazy {
        ZoteroTransport(
            ZoteroConfig.API_BASE,
            apiKey = { client.apiKey() },
            userAgent = ZoteroConfig.BRADANIA_USER_AGENT,
        )
    }

    /** `/users/{id}` or `/groups/{id}`. */
    private fun library(groupId: String?): String =
        if (groupId.isNullOrEmpty()) "/users/${client.userId}" else "/groups/$groupId"

    override suspend fun versions(keys: List<String>, groupId: String?): Map<String, Int?> {
        if (keys.isEmpty()) return emptyMap()
        val body = transport.getObject(
            "${library(groupId)}/items",
            listOf("itemKey" to keys.joinToString(","), "format" to "versions"),
        )
        // A value that is not a number maps to null instead of the 0 that optInt would give, so
        // {"AB12": 7, "CD34": null} yields AB12→7 and CD34→null.
        return body.keys().asSequence().associateWith { key -> body.optInt(key).takeIf { body.opt(key) is Number } }
    }

    override suspend fun formatted(keys: List<String>, groupId: String?, style: CitationStyle): List<ZoteroFormattedItem> {
        if (keys.isEmpty()) return emptyList()
        val reply = transport.request(
            "GET",
            "${library(groupId)}/items",
            listOf(
                "itemKey" to keys.joinToString(","),
                "format" to "json",
                "include" to "bib,citation,data",
                "style" to style.zoteroStyleId,
                "locale" to style.locale,
            ),
        )
        // All requested keys go in one comma-joined itemKey parameter, and the reply body is
        // parsed as a whole.
        return ZoteroFormattedItem.parse(reply.body)
    }
}
