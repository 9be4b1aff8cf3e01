package com.bradania.mendeley.family.check

import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.reading.AstExtractor
import com.bradania.mendeley.reading.ReadingAstCache
import java.io.File
import org.json.JSONObject

/**
 * Local implementation of [CheckTextPdfs]:
 *
 * - The **sha1** of the PDF bytes is computed locally.
 * - A stored structure is **read from the reading-AST cache**, keyed by
 *   `(fileId, pdf)`.
 * - A rebuild runs the reading extractor on the PDF engine.
 *
 * Papers without a PDF or file id, and structures that cannot be parsed,
 * yield no text.
 */
class LocalCheckTextPdfs(
    /** A storage directory for the AST cache, or `null` when there is
     *  none - [storedStructure] then finds nothing. */
    private val cacheDir: () -> File?,
    /** Transforms raw AST bytes (cached or freshly built) before the
     *  `ast` field is read from them. */
    private val prepare: (ByteArray) -> ByteArray,
) : CheckTextPdfs {

    /**
     * Null when the paper has no PDF; the digest is taken over the PDF bytes alone, so it does not
     * depend on the file id.
     */
    override fun contentSha1(paper: CheckTextPaper): String? =
        paper.pdf?.let { CheckPdfDigest.sha1(it) }

    override fun storedStructure(paper: CheckTextPaper, contentSha1: String): String? {
        val pdf = paper.pdf ?: return null
        val fileId = paper.fileId ?: return null
        // A null key means the paper cannot be cached, so there is nothing to look up.
        val key = ReadingAstCache.key(fileId, pdf) ?: return null
        val file = cacheDir()?.let { File(File(it, "reading-ast"), "$key.json") } ?: return null
        // Any failure reading the cache entry yields null: a passive path
        // must not crash the caller.
        val bytes = try {
            file.takeIf { it.isFile }?.readBytes()
        } catch (t: Throwable) {
            null
        }
        // An empty cache file is treated as absent rather than parsed, since it cannot hold an
        // `ast` field.
        return bytes?.takeIf { it.isNotEmpty() }?.let { prepared(it) }
    }

    override suspend fun build(paper: CheckTextPaper): String? {
        val pdf = paper.pdf ?: return null
        val fileId = paper.fileId ?: return null
        // The document is opened outside the try, so a failing open has nothing to close and its
        // exception reaches the caller.
        val doc = PdfiumEngine.open(pdf)
        return try {
            // The fresh build passes through [prepare] exactly as a cached entry does, so both
            // paths yield the same text.
            prepared(AstExtractor.buildAstJson(doc, fileId, null))
        } finally {
            doc.close()
        }
    }

    // Corrupt or partial JSON, or a missing or empty `ast`, degrades to
    // null - the structure is optional.
    private fun prepared(ast: ByteArray): String? = try {
        val text = String(prepare(ast), Charsets.UTF_8)
        JSONObject(text).optString("ast").takeIf { it.isNotEmpty() }
    } catch (t: Throwable) {
        null
    }
}
