package com.bradania.zotero.reading

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReadingAstCache {
    // Numbered `<key>.<n>.json` siblings, oldest first.
    internal fun staleSiblings(dir: File, key: String): List<Pair<Int, File>> =
        dir.listFiles().orEmpty().mapNotNull { f ->
            if (!f.name.startsWith("$key.") || !f.name.endsWith(".json")) return@mapNotNull null
            // Only an integer between the key prefix and ".json" counts as a version, so
            // "key.json" or "key.tmp.json" are skipped.
            val version = f.name.removePrefix("$key.").removeSuffix(".json").toIntOrNull()
                ?: return@mapNotNull null
            Pair(version, f)
        }.sortedBy { it.first }

    internal suspend fun stampPages(dir: File, key: String): StampPages? = withContext(Dispatchers.IO) {
        // A missing, unreadable or unparsable stamp-pages file yields null rather than an error.
        runCatching {
            File(File(dir, "reading-ast"), "$key.stamp-pages")
                .takeIf { it.isFile }
                ?.readBytes()
                ?.let { StampPages.parse(it) }
        }.getOrNull()
    }

    // A stale AST is only reused when the PDF carries reading ink.
    internal suspend fun keepStale(pdfFile: File, dir: File, key: String): ByteArray? {
        // Without reading ink no stale AST is returned, even when siblings exist.
        if (!withContext(Dispatchers.IO) { StaleStructureTables.hasReadingInk(pdfFile) }) return null
        val siblings = withContext(Dispatchers.IO) {
            runCatching { staleSiblings(dir, key) }.getOrDefault(emptyList())
        }
        // Siblings are sorted ascending, so the last one is the highest-numbered version, e.g.
        // "k.3.json" over "k.1.json".
        val file = siblings.lastOrNull()?.second ?: return null
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        return bytes
    }

    internal suspend fun astJson(file: File, built: ByteArray, stampPages: StampPages?) {
        withContext(Dispatchers.IO) {
            stampPages?.let { pages ->
                runCatching { store(stampPagesFile(file), pages.json()) }
                    .onFailure { Log.w("ReadingAst", "stamp pages not stored: ${it.message}") }
            }
            // Stamp pages are written first and their failure only logs; the AST store and prune
            // still run.
            runCatching {
                store(file, built)
                // Pruning runs only after a successful store, and any failure in either is logged,
                // not thrown.
                prune(file.parentFile)
            }.onFailure { Log.w("ReadingAst", "store failed: ${it.message}") }
        }
    }
}
