package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.util.SidecarFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.ink.InkPoint

/**
 * The paper-handwriting sidecar `<Name>.bradania-ink.json`, beside the
 * cached PDF. All file IO runs on [Dispatchers.IO]; documents round-trip
 * through [BradaniaCore].
 *
 * Pen rounds are written against the latest on-disk document: a round
 * whose base is no longer what is on disk is merged onto it instead of
 * replacing it, so a concurrent writer's strokes are kept.
 */
class InkSidecarStore @JvmOverloads constructor(private val pdfFile: File, codec: SidecarFile.Codec? = null) {

    /** The PDF this store mirrors. */
    val pdf: File get() = pdfFile

    companion object {
        /**
         * The suffix is joined directly to the stem, so it has to keep its leading dot.
         */
        const val SUFFIX = ".bradania-ink.json"

        /** The sidecar path for [pdf] — `<stem>.bradania-ink.json` beside it. */
        fun sidecarFor(pdf: File): File = File(pdf.parentFile, "${pdf.name.removeSuffix(".pdf")}$SUFFIX")

        /**
         * Whether a sidecar document holds any handwriting: pen strokes or
         * tombstones always count. With [sidecarOnlyToo], reading strokes,
         * a paper card or notes count as well.
         */
        fun holdsHandwriting(root: JSONObject, sidecarOnlyToo: Boolean): Boolean {
            // Pen strokes and tombstones are checked before the sidecarOnlyToo gate. That way a
            // document holding only deletions still counts as handwriting even when sidecarOnlyToo
            // is false.
            val pdf = root.optJSONArray("pdf")
            if ((pdf?.length() ?: 0) > 0) return true
            if ((root.optJSONObject("tombstones")?.length() ?: 0) > 0) return true
            if (!sidecarOnlyToo) return false
            val reading = root.optJSONArray("reading")
            if ((reading?.length() ?: 0) > 0) return true
            // Only the key's presence matters here, so a paperCard with any value, including JSON
            // null, counts.
            if (root.has("paperCard")) return true
            return (root.optJSONArray("notes")?.length() ?: 0) > 0
        }
    }

    /**
     * sidecarFor strips the suffix the same way, so "a.pdf" maps to "a.bradania-ink.json" in the
     * same directory.
     */
    private val sidecar: File = sidecarFor(pdfFile)
    /**
     * The id is the file name with a trailing ".pdf" removed. A name without that suffix is used
     * whole, e.g. "paper.pdf" gives "paper" and "paper.PDF" stays "paper.PDF".
     */
    private val fileId = pdfFile.name.removeSuffix(".pdf")
    /** The sidecar file; the codec defaults to the core's ink load and
     *  empty document. */
    private val file = SidecarFile(
        sidecar,
        codec ?: SidecarFile.Codec(
            decode = { BradaniaCore.inkLoad(it) },
            empty = { BradaniaCore.inkEmpty(fileId) },
        ),
        "ink sidecar rename failed",
    )

    /** This paper's per-device id record. */
    fun deviceRecord(): InkDeviceRecord.Store = InkDeviceRecord.Store(InkDeviceRecord.fileFor(pdfFile), fileId)

    /** The PDF's content hash via [PdfContentHash]; null when the hash
     *  comes back empty. */
    suspend fun contentSha1(): String? {
        val sha = PdfContentHash.sha1(pdfFile)
        // An empty hash becomes null, so callers never see "" as a hash.
        return sha.ifEmpty { null }
    }

    /** The current document bytes, as read by [SidecarFile.read]. */
    suspend fun load(): ByteArray = withContext(Dispatchers.IO) { file.read() }

    /** Applies [op] to the latest document through [SidecarFile.update],
     *  passing [fallback] along. */
    suspend fun update(
        fallback: ByteArray? = null,
        op: (ByteArray) -> ByteArray,
    ): SidecarFile.Change = withContext(Dispatchers.IO) { file.update(fallback, op) }

    /**
     * Commit one pen round: [result] was produced from the bytes the
     * caller [sent] the core. When the on-disk document still equals
     * [sent], [result] is stored as-is; otherwise [result] is merged onto
     * the on-disk document with [merge].
     */
    suspend fun commitRound(
        sent: ByteArray,
        result: ByteArray,
        merge: (patches: ByteArray, onto: ByteArray) -> ByteArray = { p, o -> BradaniaCore.mergeInk(p, o) },
    ): SidecarFile.Change = update {
        // The equality check is against the bytes the round was built from. If another writer
        // changed the sidecar since then, storing result directly would drop their strokes, so
        // result is merged onto the current bytes instead.
        if (it.contentEquals(sent)) result else merge(result, it)
    }

    /** Replace the sidecar with [doc]. */
    internal suspend fun save(doc: ByteArray) {
        // This overwrites the sidecar without comparing it to the on-disk document, unlike
        // commitRound, so a concurrent writer's changes are lost.
        withContext(Dispatchers.IO) { file.replace(doc) }
    }

    /**
     * Let [round] prepare its notes on the latest document, together with
     * this paper's retired-note record. Without a [round] nothing is
     * written and null is returned.
     */
    suspend fun prepareNotes(
        round: NoteInkRound? = NoteInkRound.ofPaper(pdfFile),
        core: NoteInk.Core = NoteInk.Core.Native,
    ): SidecarFile.Change? {
        // A null round returns before update runs, so nothing is written to disk.
        val r = round ?: return null
        return update(fallback = null) { load ->
            r.prepare(load, NoteInkRetired(NoteInkRetired.fileFor(pdfFile)), core)
        }
    }

    /**
     * Add a pen stroke to [doc] and return the updated document.
     */
    fun addStroke(
        doc: ByteArray,
        pageIndex: Int,
        documentId: String?,
        points: List<InkPoint>,
        color: String,
        width: Double,
    ): ByteArray {
        // documentId is added only when it is non-null, so the core receives no documentId key
        // rather than a null value.
        return BradaniaCore.inkAddStroke(
            doc,
            JSONObject()
                    .put("pageIndex", pageIndex).put("tool", "pen")
                    .put("color", color).put("width", width)
                    .put("points", inkPointsJson(points))
                    .apply { if (documentId != null) put("documentId", documentId) }
                    .toString()
                    .toByteArray(),
        )
    }

    /**
     * Remove the stroke with [strokeId] from [doc].
     */
    fun removeStroke(doc: ByteArray, strokeId: String): ByteArray = BradaniaCore.inkRemoveStroke(
        doc,
        JSONObject().put("strokeId", strokeId).toString().toByteArray(),
    )

    /**
     * Add a freehand stroke to the reading layer of [doc] in the given
     * [bucket] and [space].
     */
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
        basisJson: String? = null,
    ): ByteArray = BradaniaCore.inkAddReadingStroke(
        doc,
        JSONObject()
            .put("bucket", bucket)
            .put("identity", identityJson)
            .put("space", space)
            .put("tool", "pen")
            .put("color", color)
            .put("width", width)
            .put("points", inkPointsJson(points))
            .apply {
                // Optional fields are left out when null instead of being written as JSON null.
                if (anchorWidth != null) put("anchorWidth", anchorWidth)
                if (documentId != null) put("documentId", documentId)
                if (basisJson != null) put("basis", basisJson)
            }
            .toString()
            .toByteArray(),
    )

    /**
     * Replace one reading bucket's strokes wholesale. Entries are
     * (stroke id, width, points).
     */
    fun rewriteReadingBucket(
        doc: ByteArray,
        bucket: Long,
        space: String,
        anchorWidth: Double?,
        strokes: List<Triple<String?, Double, List<InkPoint>>>,
    ): ByteArray = BradaniaCore.inkRewriteReadingBucket(
        doc,
        JSONObject()
            .put("bucket", bucket)
            .put("space", space)
            .put(
                "strokes",
                JSONArray(strokes.map { (id, w, pts) ->
                    JSONObject()
                        .put("id", id)
                        .put("width", w)
                        .put("points", inkPointsJson(pts))
                }),
            )
            .apply { if (anchorWidth != null) put("anchorWidth", anchorWidth) }
            .toString()
            .toByteArray(),
    )

}

/**
 * Each point is written as a two-element [x, y] array, e.g. (1.5, 2.0) becomes [1.5,2.0]. Any
 * other InkPoint fields are not written.
 */
internal fun inkPointsJson(points: List<InkPoint>): JSONArray = JSONArray(points.map { JSONArray(listOf(it.x, it.y)) })

/**
 * Decodes the `reading` array into buckets keyed by bucket value.
 */
internal fun parseReadingBuckets(doc: ByteArray): Map<Long, ReadingBucket> {
    val root = JSONObject(String(doc))
    val arr = root.optJSONArray("reading") ?: return emptyMap()
    val out = LinkedHashMap<Long, ReadingBucket>()
    for (b in arr.objects()) {
        val bucket = b.getLong("bucket")
        // A bucket without `strokes` is skipped entirely rather than stored empty, unlike a pdf
        // page.
        val planes = b.optJSONArray("strokes") ?: continue
        // A repeated bucket value keeps the later entry.
        out[bucket] =
            ReadingBucket(
                bucket = bucket,
                space = b.optString("space").takeIf { it.isNotEmpty() },
                anchorWidth = if (b.has("anchorWidth")) b.optDouble("anchorWidth") else null,
                strokes = planes.objects().map { it.toStroke() },
            )
    }
    return out
}

/**
 * Every element must be an object; any other element throws and aborts the whole parse.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONObject.toStroke(): StoredStroke {
    val pts = getJSONArray("points").objects()
    // Points, times and pressures come from the same list, so all three always have equal length;
    // a missing time reads 0 and a missing pressure reads 0.5.
    return StoredStroke(
        id = getString("id"),
        colorArgb = parseWireColor(optString("color", "#000000ff")),
        width = optDouble("width", 2.0).toFloat(),
        points = pts.map { Offset(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) },
        times = pts.map { it.optDouble("t", 0.0).toFloat() },
        pressures = pts.map { it.optDouble("p", 0.5).toFloat() },
    )
}

/** ARGB int → `#RRGGBBAA`. */
fun wireColor(argb: Int): String =
    "#%02x%02x%02x%02x".format((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF, (argb shr 24) and 0xFF)

/** Parses `#RRGGBBAA` into an ARGB int; falls back to opaque black. */
fun parseWireColor(hex: String): Int {
    val h = hex.removePrefix("#")
    // Anything other than exactly eight hex digits, such as "#RRGGBB", falls back to opaque black
    // instead of being read with an implied alpha.
    if (h.length != 8) return 0xFF000000.toInt()
    val v = h.toLongOrNull(16) ?: return 0xFF000000.toInt()
    // Wire order is RRGGBBAA, so red sits in the top byte and alpha in the bottom; they are moved
    // to ARGB below. "#ff000080" gives 0x80FF0000, half-transparent red.
    val r = ((v shr 24) and 0xFF).toInt()
    val g = ((v shr 16) and 0xFF).toInt()
    val b = ((v shr 8) and 0xFF).toInt()
    val a = (v and 0xFF).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * Parse the `pdf` surface from the sidecar doc. `pageCount` is the number of entries in the
 * `pdf` array; a page without `strokes` maps to an empty list. Absent → empty surface, pageCount 0.
 */
fun parsePdfSurface(doc: ByteArray): PdfSurface {
    val pdf = JSONObject(String(doc)).optJSONArray("pdf") ?: return PdfSurface(0, emptyMap())
    val out = LinkedHashMap<Int, List<StoredStroke>>()
    for (p in pdf.objects()) {
        val pageIndex = p.getInt("pageIndex")
        val planes = p.optJSONArray("strokes")
        val strokes = planes?.objects()?.map { it.toStroke() } ?: emptyList()
        out[pageIndex] = strokes
    }
    // The page count is the array length, not the map size, so entries that repeat a pageIndex
    // still count even though the later entry replaces the earlier one in the map.
    return PdfSurface(pdf.length(), out)
}

/** Convenience: just the per-page stroke map of the `pdf` surface. */
fun parsePageStrokes(doc: ByteArray): Map<Int, List<StoredStroke>> = parsePdfSurface(doc).pages

/** Parse the note-editor surface: note key → strokes. The wire is `notes[]` of
 *  `{ "note": <note key>, "strokes": [...] }`. Entries with an empty key or without `strokes` are
 *  skipped. Per-stroke decode is best-effort (`runCatching`) so a malformed stroke doesn't drop the
 *  whole note; for a repeated key the later entry wins. Absent → empty map. */
fun parseNoteStrokes(doc: ByteArray): Map<String, List<StoredStroke>> {
    val notes = JSONObject(String(doc)).optJSONArray("notes") ?: return emptyMap()
    val out = LinkedHashMap<String, List<StoredStroke>>()
    for (n in notes.objects()) {
        val key = n.optString("note")
        if (key.isEmpty()) continue
        val planes = n.optJSONArray("strokes") ?: continue
        // Strokes that fail to decode are dropped one by one, so the note keeps its remaining
        // strokes; an empty list is still stored for the key.
        out[key] = planes.objects().mapNotNull { runCatching { it.toStroke() }.getOrNull() }
    }
    return out
}
