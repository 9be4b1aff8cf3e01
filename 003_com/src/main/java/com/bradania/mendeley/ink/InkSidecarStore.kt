/*
 * Keeps a PDF's ink annotations in a JSON sidecar file beside it, and builds the JSON commands
 * that BradaniaCore applies to the ink document. The document travels as a byte array. load reads
 * it or creates it, and save writes it back. Each mutation method takes the current bytes and its
 * arguments, encodes a command as UTF-8 JSON, and returns the new bytes from the core. The store
 * keeps no document state, so callers must pass each result into the next call and call save to
 * persist it.
 */
package com.bradania.mendeley.ink

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ink sidecar next to a PDF: `<id>.bradania-ink.json`. Mutations pass the document bytes
 * straight through to [BradaniaCore] (no interpretation here); writes are atomic.
 */
class InkSidecarStore(pdfFile: File) {
    private val sidecar: File = sidecarFor(pdfFile)
    /**
     * The file name without a trailing ".pdf" (a name without that suffix is used whole); it seeds
     * every new empty document.
     */
    private val fileId: String = pdfFile.name.removeSuffix(".pdf")

    /** The current sidecar as opaque document bytes; a new empty document if none exists. */
    suspend fun load(): ByteArray = withContext(Dispatchers.IO) {
        if (!sidecar.exists()) return@withContext BradaniaCore.inkEmpty(fileId)
        val bytes = sidecar.readBytes()
        // A null result from inkLoad means the bytes are unreadable. They are copied to a sibling
        // named with ".corrupt-" plus the Unix time in seconds, and a fresh empty document is
        // returned instead.
        BradaniaCore.inkLoad(bytes) ?: run {
            // Corrupt sidecars are preserved, never overwritten by an empty replacement.
            val preserved = File(sidecar.parent, "${sidecar.name}.corrupt-${System.currentTimeMillis() / 1000}")
            preserved.writeBytes(bytes)
            BradaniaCore.inkEmpty(fileId)
        }
    }

    /** Atomically persists the document bytes (temp + backup + rename). */
    suspend fun save(doc: ByteArray) = withContext(Dispatchers.IO) {
        sidecar.parentFile?.mkdirs()
        // The existing sidecar is copied to ".previous" first, so the earlier version still exists
        // on disk even if the write below fails.
        if (sidecar.exists()) {
            sidecar.copyTo(File(sidecar.parent, "${sidecar.name}.previous"), overwrite = true)
        }
        val temp = File(sidecar.parent, "${sidecar.name}.tmp")
        temp.writeBytes(doc)
        // A false result throws IllegalStateException, so callers learn the sidecar was not
        // updated.
        check(AtomicFiles.replace(temp, sidecar)) { "ink sidecar rename failed" }
    }

    fun addStroke(
        doc: ByteArray,
        pageIndex: Int,
        documentId: String?,
        points: List<InkPoint>,
        color: String,
        width: Double,
    ): ByteArray {
        // Page strokes are always sent with tool "pen". The point keys written by pointsJson (x,
        // y, t, p) are the same ones toStroke reads back.
        val command = JSONObject()
            .put("pageIndex", pageIndex)
            .put("tool", "pen")
            .put("color", color)
            .put("width", width)
            .put("points", pointsJson(points))
        // A null documentId leaves the key out instead of writing a JSON null.
        if (documentId != null) command.put("documentId", documentId)
        return BradaniaCore.inkAddStroke(doc, command.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Only the stroke id is sent; neither the page nor the reading bucket is part of the command.
     */
    fun removeStroke(doc: ByteArray, strokeId: String): ByteArray =
        BradaniaCore.inkRemoveStroke(doc, JSONObject().put("strokeId", strokeId).toString().toByteArray(Charsets.UTF_8))

    fun addReadingStroke(
        doc: ByteArray,
        bucket: Long,
        identityJson: String,
        space: String,
        anchorWidth: Double?,
        documentId: String?,
        points: List<InkPoint>,
        color: String,
        width: Double,
    ): ByteArray {
        // identityJson goes in as a JSON string value, so it arrives escaped rather than as a
        // nested object.
        val command = JSONObject()
            .put("bucket", bucket)
            .put("identity", identityJson)
            .put("space", space)
            .put("tool", "pen")
            .put("color", color)
            .put("width", width)
            .put("points", pointsJson(points))
        if (anchorWidth != null) command.put("anchorWidth", anchorWidth)
        if (documentId != null) command.put("documentId", documentId)
        return BradaniaCore.inkAddReadingStroke(doc, command.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Replaces a reading bucket's strokes in one command. Each triple is (id, width, points), and
     * unlike the add methods no color or tool is sent.
     */
    fun rewriteReadingBucket(
        doc: ByteArray,
        bucket: Long,
        space: String,
        anchorWidth: Double?,
        strokes: List<Triple<String, Double, List<InkPoint>>>,
    ): ByteArray {
        val command = JSONObject()
            .put("bucket", bucket)
            .put("space", space)
        command.put(
            "strokes",
            JSONArray(
                strokes.map { (id, width, points) ->
                    JSONObject()
                        .put("id", id)
                        .put("width", width)
                        .put("points", pointsJson(points))
                },
            ),
        )
        if (anchorWidth != null) command.put("anchorWidth", anchorWidth)
        return BradaniaCore.inkRewriteReadingBucket(doc, command.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Each point becomes {x, y, t, p}, with pressure stored under "p".
     */
    private fun pointsJson(points: List<InkPoint>): JSONArray = JSONArray(
        points.map { p -> JSONObject().put("x", p.x).put("y", p.y).put("t", p.t).put("p", p.pressure) },
    )

    /**
     * For "/docs/a.pdf", sidecarFor gives "/docs/a.bradania-ink.json". SUFFIX holds the same
     * ending as a constant.
     */
    companion object {
        /** `<id>.pdf` -> `<id>.bradania-ink.json` in the same directory. */
        fun sidecarFor(pdf: File): File = File(pdf.parentFile, "${pdf.name.removeSuffix(".pdf")}.bradania-ink.json")

        const val SUFFIX = ".bradania-ink.json"
    }
}
