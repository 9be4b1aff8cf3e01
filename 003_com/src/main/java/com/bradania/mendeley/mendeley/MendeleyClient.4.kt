package com.bradania.mendeley.mendeley

import androidx.core.net.toUri
import org.json.JSONObject

class MendeleyClient(
    private val apiBase: String,
    private val folderAccept: String,
    private val groupAccept: String,
) {

    data class RemoteDocument(
        val id: String,
        val title: String,
        val year: Int?,
        val authors: String,
        val authorNames: List<String> = emptyList(),
        val source: String?,
        val read: Boolean,
        val starred: Boolean,
        val created: String?,
        val lastModified: String?,
        val tags: List<String> = emptyList(),
        val authored: Boolean = false,
        val doi: String? = null,
        val arxiv: String? = null,
    )

    data class RemoteFolder(val id: String, val name: String, val parentId: String?)

    data class RemoteGroup(val id: String, val name: String, val role: String?)

    private fun parseDocument(doc: JSONObject): RemoteDocument {
        val authorList = doc.optJSONArray("authors")
        val authorObjects = if (authorList != null) (0 until authorList.length()).map { authorList.getJSONObject(it) } else emptyList()
        val authors = authorObjects.joinToString(", ") {
            // Each author falls back from full_name to name to "first last"; when both name parts
            // are missing the entry is a single space, which still gets joined into the list.
            it.optString("full_name").ifEmpty { it.optString("name") }
                .ifEmpty { listOf(it.optString("first_name"), it.optString("last_name")).joinToString(" ") }
        }
        /**
         * Unlike authors, this keeps only the first and last name parts, drops blank parts and
         * drops authors with no usable name, so it can be shorter than the author array.
         */
        val authorNames = authorObjects.map { a ->
            listOf(a.optString("first_name"), a.optString("last_name"))
                .filter { it.isNotBlank() }.joinToString(" ")
        }.filter { it.isNotBlank() }
        return RemoteDocument(
            id = doc.getString("id"),
            title = doc.optString("title", "(no title)"),
            year = if (doc.has("year")) doc.getInt("year") else null,
            authors = authors,
            authorNames = authorNames,
            source = doc.optString("source").ifEmpty { null },
            read = doc.optBoolean("read", false),
            starred = doc.optBoolean("starred", false),
            created = doc.optString("created").ifEmpty { null },
            lastModified = doc.optString("last_modified").ifEmpty { null },
            tags = listOf("tags", "keywords")
                .flatMap { key ->
                    val a = doc.optJSONArray(key)
                    // Tags and keywords are merged into one list, blanks are removed and
                    // duplicates dropped, keeping the first occurrence so tags come before
                    // keywords.
                    if (a != null) (0 until a.length()).map { a.getString(it) } else emptyList()
                }
                .filter { it.isNotBlank() }
                .distinct(),
            authored = doc.optBoolean("authored", false),
            doi = doc.optJSONObject("identifiers")?.optString("doi")?.lowercase()?.ifEmpty { null },
            arxiv = doc.optJSONObject("identifiers")?.optString("arxiv")?.lowercase()?.ifEmpty { null },
        )
    }

    suspend fun groups(): List<RemoteGroup> {
        val out = mutableListOf<RemoteGroup>()
        // limit=100 sets the page size; eachPage follows later pages until it stops.
        val url = "$apiBase/groups".toUri().buildUpon().appendQueryParameter("limit", "100").build().toString()
        eachPage(url, groupAccept) { page ->
            for (i in 0 until page.length()) {
                val g = page.getJSONObject(i)
                out.add(RemoteGroup(g.getString("id"), g.optString("name"), g.optString("role").ifEmpty { null }))
            }
        }
        return out
    }

    suspend fun folders(groupId: String? = null): List<RemoteFolder> {
        val out = mutableListOf<RemoteFolder>()
        val url = "$apiBase/folders".toUri().buildUpon()
            .appendQueryParameter("limit", "100")
            .apply { if (groupId != null) appendQueryParameter("group_id", groupId) }
            .build().toString()
        // Folders pass an explicit cap of 1000 to eachPage, while groups use its default.
        eachPage(url, folderAccept, pageCap = 1000) { page ->
            for (i in 0 until page.length()) {
                val f = page.getJSONObject(i)
                // Smart folders are skipped, so only regular folders are returned.
                if (f.optBoolean("smart_folder", false)) continue
                out.add(
                    RemoteFolder(
                        f.getString("id"),
                        f.optString("name"),
                        f.optString("parent_id").ifEmpty { null },
                    ),
                )
            }
        }
        return out
    }

    suspend fun createFolder(name: String, groupId: String?): RemoteFolder {
        // group_id is only sent when a group is given; with no group the folder is created without
        // one.
        val body = org.json.JSONObject().put("name", name)
            .apply { if (groupId != null) put("group_id", groupId) }
        request(
            method = "POST",
            url = "$apiBase/folders",
            accept = folderAccept,
            contentType = folderAccept,
            body = body.toString().toByteArray(Charsets.UTF_8),
        ).use { response ->
            val json = org.json.JSONObject(response.body.string())
            return RemoteFolder(
                json.getString("id"),
                json.optString("name").ifEmpty { name },
                json.optString("parent_id").ifEmpty { null },
            )
        }
    }

}
