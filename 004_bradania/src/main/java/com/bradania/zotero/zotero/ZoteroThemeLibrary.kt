package com.bradania.zotero.zotero

import java.util.concurrent.CancellationException

/**
 * Binds the item-organize path to the Zotero Web API through [ZoteroClient]
 * (`fetchItem` / `patchItem` / `collectionsWithTrash` / `createFolder` / `fetchCollection`).
 *
 * [groupId] is passed through per call to the client.
 */
class ZoteroThemeLibrary(
    private val client: ZoteroClient,
) : ThemeZoteroLibrary {

    override suspend fun themeItem(key: String, groupId: String?): ThemeZoteroItem {
        val item = client.fetchItem(key, groupId)
        // Only tags and collections are read; entries without a tag name or empty keys are skipped.
        val tags = item.data.optJSONArray("tags")?.let { ta ->
            (0 until ta.length()).mapNotNull { i ->
                val o = ta.optJSONObject(i) ?: return@mapNotNull null
                (o.opt("tag") as? String)?.let {
                    // A tag whose type is missing or not a number keeps a null type; a fractional
                    // number is truncated by toInt.
                    ThemeZoteroOrganize.TagWrite(it, (o.opt("type") as? Number)?.toInt())
                }
            }
        } ?: emptyList()
        // optString turns a null or missing entry into an empty string, which the filter then
        // drops.
        val collections = item.data.optJSONArray("collections")?.let { ca ->
            (0 until ca.length()).mapNotNull { i -> ca.optString(i).takeIf { it.isNotEmpty() } }
        } ?: emptyList()
        return ThemeZoteroItem(item.version, tags, collections)
    }

    override suspend fun writeThemeItem(
        key: String, groupId: String?, tags: List<ThemeZoteroOrganize.TagWrite>?, collections: List<String>?,
        version: Int,
    ) {
        // The patch is sent together with the item version read earlier.
        val patch = ThemeZoteroOrganize.patch(tags, collections)
        // The version read by themeItem goes with the patch, so a change made in between is not
        // silently overwritten.
        client.patchItem(key, patch, version, groupId)
    }

    override suspend fun themeCollection(key: String, groupId: String?): ZoteroClient.RemoteFolder =
        client.fetchCollection(key, groupId)
    override suspend fun themeCollections(groupId: String?): List<ZoteroClient.RemoteFolder> =
        client.collectionsWithTrash(groupId)
    override suspend fun createThemeCollection(name: String, groupId: String?): String =
        client.createFolder(name, null, groupId).id

    /** Group names keyed by group id; any failure other than cancellation yields an empty map. */
    suspend fun groupNames(): Map<String, String> = try {
        client.groups().associate { it.id to it.name }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so a cancelled coroutine stays
        // cancelled instead of turning into an empty map.
        throw e
    } catch (_: Exception) {
        emptyMap()
    }
}
