package com.bradania.mendeley.reader

import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-page bookmarks in a sidecar file next to the PDF. Every save
 * rewrites the whole document through a temp file and an atomic replace.
 */
class BookmarkStore(pdfFile: File) {
    /**
     * The sidecar name drops only a lowercase ".pdf" suffix, so "a.PDF" maps to
     * "a.PDF.bradania-bookmarks.json".
     */
    private val file = File(pdfFile.parentFile, pdfFile.name.removeSuffix(".pdf") + ".bradania-bookmarks.json")

    suspend fun load(): Set<Int> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptySet()
        // An unreadable file, a missing "pages" key or a non-integer entry all load as no
        // bookmarks rather than throwing.
        runCatching {
            val arr = JSONObject(file.readText()).getJSONArray("pages")
            (0 until arr.length()).map { arr.getInt(it) }.toSet()
        }.getOrDefault(emptySet())
    }

    suspend fun save(pages: Set<Int>) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parent, file.name + ".tmp")
        // Pages are written sorted, so the same set always produces the same file content.
        tmp.writeText(JSONObject().put("pages", JSONArray(pages.sorted())).toString())
        // Throws IllegalStateException when the replace reports failure, leaving the previous file
        // as it was.
        check(AtomicFiles.replace(tmp, file)) { "bookmark save failed" }
    }
}
