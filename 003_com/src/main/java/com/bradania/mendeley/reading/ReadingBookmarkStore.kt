/*
 * Keeps a PDF's reading bookmarks as JSON in a file beside it, doing disk work on the IO
 * dispatcher. load gives an empty list when that file is missing or unparsable; save writes a temp
 * file, then swaps it in with AtomicFiles.replace.
 */
package com.bradania.mendeley.reading

import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ReadingBookmarkStore(pdfFile: File) {
    /**
     * For paper.pdf the file is paper.bradania-reading-bookmarks.json in the same folder; a name
     * without .pdf just gets the suffix added.
     */
    private val file = File(
        pdfFile.parentFile,
        pdfFile.name.removeSuffix(".pdf") + ".bradania-reading-bookmarks.json"
    )

    suspend fun load(): List<ReadingBookmark> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptyList()
        // One bad entry, such as one missing blockId, empties the whole result rather than being
        // skipped.
        runCatching {
            val array = JSONObject(file.readText()).getJSONArray("bookmarks")
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                ReadingBookmark(
                    blockId = item.getString("blockId"),
                    excerpt = item.optString("excerpt"),
                    sourcePage = item.optInt("sourcePage", 1)
                )
            }
        }.getOrDefault(emptyList())
    }

    suspend fun save(bookmarks: List<ReadingBookmark>) {
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            // The temp file sits in the target's own directory.
            val temp = File(file.parent, file.name + ".tmp")
            val array = JSONArray(bookmarks.map { bookmark ->
                JSONObject()
                    .put("blockId", bookmark.blockId)
                    .put("excerpt", bookmark.excerpt)
                    .put("sourcePage", bookmark.sourcePage)
            })
            temp.writeText(JSONObject().put("bookmarks", array).toString())
            // A false result becomes an exception, so callers can't take a failed save for
            // success.
            if (!AtomicFiles.replace(temp, file)) {
                throw IllegalStateException("reading bookmark save failed")
            }
        }
    }
}
