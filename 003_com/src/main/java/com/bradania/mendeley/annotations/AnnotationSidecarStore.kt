package com.bradania.mendeley.annotations

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * `<fileId>.scholar-annotations` store — thin file I/O over the
 * [BradaniaCore] `annotations*` functions. All writes are
 * whole-document; a save is an atomic replace, so a concurrent load
 * sees either the old or the new fully-written document.
 *
 * A corrupt sidecar (core load fails) is copied aside to
 * `.scholar-annotations.corrupt-<unix>` and an empty document is
 * returned instead, so one bad file never wedges an open.
 */
class AnnotationSidecarStore(private val pdfFile: File) {

    companion object {
        const val SUFFIX = ".scholar-annotations"

        /** `<fileId>.scholar-annotations` next to the PDF. */
        fun sidecarFor(pdf: File): File =
            File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + ".scholar-annotations")
    }

    private val sidecar: File = sidecarFor(pdfFile)
    private val fileId: String = pdfFile.name.removeSuffix(".pdf")

    /**
     * The sidecar's document bytes: an empty document if the file is
     * missing, the loaded document if valid, and a fresh empty one
     * (after copying the corrupt bytes aside) otherwise.
     */
    suspend fun load(): ByteArray = withContext(Dispatchers.IO) {
        // A missing sidecar is not an error: a fresh empty document for this file id is returned
        // and nothing is written.
        if (!sidecar.exists()) return@withContext BradaniaCore.annotationsEmpty(fileId)
        val raw = sidecar.readBytes()
        val parsed = BradaniaCore.annotationsLoad(raw)
        if (parsed != null) return@withContext parsed
        // Corrupt: keep a copy as evidence and start fresh.
        val moved = File(sidecar.parent, "${sidecar.name}.corrupt-${System.currentTimeMillis() / 1000}")
        moved.writeBytes(raw)
        BradaniaCore.annotationsEmpty(fileId)
    }

    /**
     * Persist a whole document via temp-file + same-directory
     * [AtomicFiles.replace]: readers can never observe a half-written
     * sidecar. Before the swap, the document being replaced is copied
     * to the single `.previous` rollback slot.
     */
    suspend fun save(doc: ByteArray) = withContext(Dispatchers.IO) {
        // The temp file and the rollback slot sit beside the sidecar, so the directory must exist
        // before either is written.
        sidecar.parentFile?.mkdirs()
        if (sidecar.exists()) {
            // Only one rollback generation is kept; each save overwrites the previous copy.
            sidecar.copyTo(File(sidecar.parent, "${sidecar.name}.previous"), overwrite = true)
        }
        // The temp file stays in the sidecar's directory so the replace is a same-directory
        // rename.
        val tmp = File(sidecar.parent, "${sidecar.name}.tmp")
        tmp.writeBytes(doc)
        // If the rename fails, this throws and the temp file is left behind; the next save
        // overwrites it.
        check(AtomicFiles.replace(tmp, sidecar)) { "sidecar rename failed" }
    }

    /**
     * Add an annotation to [doc] and return the new document bytes;
     * the caller saves them.
     *
     * @param colorRGB optional color as an RGB triple.
     * @param anchor optional anchor object passed through as-is.
     */
    fun addAnnotation(
        doc: ByteArray,
        kind: String,
        positions: List<AnnotationPosition>,
        text: String?,
        actorDisplayName: String,
        colorRGB: Triple<Int, Int, Int>? = null,
        anchor: JSONObject? = null,
    ): ByteArray {
        val intent = JSONObject()
            .put("kind", kind)
            .put("positions", JSONArray(positions.map { it.toWireJson() }))
            .put("actorDisplayName", actorDisplayName)
        // Optional fields are omitted rather than written as null, so the core sees them as
        // absent.
        if (text != null) intent.put("text", text)
        if (colorRGB != null) {
            intent.put(
                "color",
                JSONObject()
                    .put("r", colorRGB.first)
                    .put("g", colorRGB.second)
                    .put("b", colorRGB.third),
            )
        }
        if (anchor != null) intent.put("anchor", anchor)
        // The intent is handed to the core as UTF-8 JSON bytes; [doc] itself is not changed here.
        return BradaniaCore.annotationsAdd(doc, intent.toString().toByteArray(Charsets.UTF_8))
    }
}
