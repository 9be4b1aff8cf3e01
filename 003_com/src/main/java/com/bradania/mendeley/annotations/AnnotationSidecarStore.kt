package com.bradania.mendeley.annotations

import android.graphics.RectF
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

/**
 * Reads the visible (live) rows from an annotation sidecar doc into [StoredHighlight]s for the
 * reading surface.
 */

/** The ARGB color used when a row carries no `color` object. */
private const val FALLBACK_COLOR: Int = 0xFFFFE600.toInt()

/**
 * Parse a pdf_annotations sidecar [doc] into one [StoredHighlight] per (visible row × page in its
 * positions). Visibility = [isLiveAnnotation]; only highlight, underline and sticky_note rows are
 * read, and a row without a `positions` array is skipped.
 *
 * A row whose color is missing falls back to the yellow default. Rows are returned in the doc's
 * array order; pages within a row keep their first-seen order. Returns an empty list when the doc
 * has no `annotations` array.
 */
fun parseVisibleHighlights(doc: ByteArray): List<StoredHighlight> {
    // The whole doc is decoded as UTF-8 before parsing; malformed JSON throws rather than yielding
    // an empty list.
    val root = JSONObject(String(doc, Charsets.UTF_8))
    val annotations = root.optJSONArray("annotations") ?: return emptyList()
    val out = ArrayList<StoredHighlight>()
    for (i in 0 until annotations.length()) {
        // getJSONObject throws on a non-object entry, so one bad row aborts the whole parse.
        val row = annotations.getJSONObject(i)
        if (!row.isLiveAnnotation()) continue
        val kind = row.optString("kind")
        // Only highlight, underline and sticky_note rows are shown; other kinds are skipped.
        if (kind !in setOf("highlight", "underline", "sticky_note")) continue
        val positions = row.optJSONArray("positions") ?: continue
        // Group rects by 0-based page (from the 1-based `page`), keeping first-seen page order.
        val byPage = LinkedHashMap<Int, MutableList<RectF>>()
        for (j in 0 until positions.length()) {
            val p = positions.getJSONObject(j)
            val tl = p.getJSONObject("top_left")
            val br = p.getJSONObject("bottom_right")
            // Positions use 1-based pages; a page of 1 becomes page0 0, and a missing page throws.
            val page0 = p.getInt("page") - 1
            // A row spanning pages 3, 1, 3 yields two results, page 2 then page 0, each holding
            // all its rects.
            byPage.getOrPut(page0) { ArrayList() }.add(
                RectF(
                    tl.getDouble("x").toFloat(),
                    tl.getDouble("y").toFloat(),
                    br.getDouble("x").toFloat(),
                    br.getDouble("y").toFloat(),
                ),
            )
        }
        val id = row.optString("id")
        // Channels are not masked, so a value above 255 bleeds into the next channel; r=255,
        // g=230, b=0 gives 0xFFFFE600.
        val color = row.optJSONObject("color")?.let { c ->
            // Opaque ARGB built from the row's r/g/b channels.
            (0xFF shl 24) or (c.optInt("r") shl 16) or (c.optInt("g") shl 8) or c.optInt("b")
        } ?: FALLBACK_COLOR
        // Empty text and blank comments read as absent; a sticky_note never carries a comment.
        val text = row.optString("text").ifEmpty { null }
        val comment = if (kind == "sticky_note") null
                      else row.optString("comment").takeIf { it.isNotBlank() }
        // The conflict kind is only read for a row whose `pendingOp` is "conflict".
        val conflictKind = if (row.optString("pendingOp") == "conflict")
            row.optString("conflictKind").ifEmpty { null } else null
        // The row's Mendeley record key, if any.
        val mendeleyId = row.optString("mendeleyId").ifEmpty { null }
        // The anchored text span; a range is kept only when it is non-empty and starts at 0 or later.
        val anchor = row.optJSONObject("anchor")
        val anchorBlock = anchor?.optString("blockID")?.ifEmpty { null }
        val range = anchor?.optJSONObject("range")?.let { r ->
            val loc = r.optInt("location", -1)
            val len = r.optInt("length", 0)
            // location 4 and length 3 give the range 4 until 7, covering indices 4, 5 and 6.
            if (loc >= 0 && len > 0) loc until (loc + len) else null
        }
        // A row whose positions array is empty adds nothing to the result.
        byPage.forEach { (page0, rects) ->
            out += StoredHighlight(
                id = id,
                kind = kind,
                colorArgb = color,
                text = text,
                conflictKind = conflictKind,
                pageIndex = page0,
                pageRects = rects,
                createdAt = row.optString("createdAt").ifEmpty { null },
                anchorBlockId = anchorBlock,
                anchorRange = range,
                remoteKey = mendeleyId,
                comment = comment,
            )
        }
    }
    return out
}
