package com.bradania.zotero.cite.styles

/** What [ZoteroCitationSource] asks Zotero for: live item versions, and items formatted in a style. */
interface ZoteroCitationFetching {
    /** The current version of each of [keys] in the library; keys the server does not know are left out. */
    suspend fun versions(keys: List<String>, groupId: String?): Map<String, Int?>

    /** [keys] formatted by Zotero in [style], with their data and version. */
    suspend fun formatted(keys: List<String>, groupId: String?, style: CitationStyle): List<ZoteroFormattedItem>
}
