/*
 * Keeps a PDF's reading bookmarks as JSON in a file beside the PDF. Both load and save run on the
 * IO dispatcher. load yields an empty list when the file is absent or cannot be parsed, and save
 * rewrites the whole list at once through AtomicFiles.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.reading.ReadingBookmark

class ReadingBookmarkStore(pdfFile: File) {
    /**
     * For "paper.pdf" this gives "paper.bradania-reading-bookmarks.json" in the same directory,
     * while a name without ".pdf" keeps its full name as the stem.
     */
    private val file = File(pdfFile.parentFile, pdfFile.name.removeSuffix(".pdf") + ".bradania-reading-bookmarks.json")

    suspend fun load(): List<ReadingBookmark> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        // One malformed entry or missing "blockId" discards the whole list, not just that entry.
        runCatching {
            val json = JSONObject(file.readText())
            val array = json.getJSONArray("bookmarks")
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // A missing excerpt becomes an empty string and a missing sourcePage defaults
                    // to 1.
                    add(
                        ReadingBookmark(
                            blockId = item.getString("blockId"),
                            excerpt = item.optString("excerpt"),
                            sourcePage = item.optInt("sourcePage", 1)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    suspend fun save(bookmarks: List<ReadingBookmark>) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        // check throws IllegalStateException when the write reports failure, so callers see a
        // failed save.
        check(
            AtomicFiles.writeText(
                file,
                JSONObject()
                    .put(
                        "bookmarks",
                        JSONArray(
                            bookmarks.map {
                                JSONObject()
                                    .put("blockId", it.blockId)
                                    .put("excerpt", it.excerpt)
                                    .put("sourcePage", it.sourcePage)
                            }
                        )
                    )
                    .toString()
            )
        ) { "reading bookmark save failed" }
    }
}
