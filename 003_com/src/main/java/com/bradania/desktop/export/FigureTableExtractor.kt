package com.bradania.desktop.export

import android.graphics.RectF
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reader.RegionRender
import com.bradania.desktop.reading.ReadingAnnotationMap
import com.bradania.desktop.reading.ReadingItem
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.pdf.OpenPdfDocument
import com.bradania.mendeley.pdf.TableGrid
import com.bradania.mendeley.pdf.TableGridBuilder
import com.bradania.mendeley.reading.CaptionLabel
import com.bradania.mendeley.reading.ReadingAstCache
import com.bradania.mendeley.reading.SourceBlock
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.export.Markdown

/**
 * Figure/table extraction.
 *
 * Entries come from the paper's own content map, through
 * [ReadingAstCache.astJson]. The geometry (page + drawn Rect) comes
 * straight from the AST blocks.
 */
object FigureTableExtractor {
    /** Filename of the index the bulk extraction writes into its folder. */
    const val INDEX_FILE = "index.md"

    enum class Kind(val extension: String) {
        FIGURE("png"),
        TABLE("csv"),
    }

    /**
     * One extracted entry. [label] is the canonical key when there is one
     * ("Figure 1"), else a position fallback; [region] is already trimmed of
     * caption prose — pass it straight to [RegionRender].
     */
    data class Extract(
        val kind: Kind,
        val label: String,
        val caption: String,
        val pageIndex: Int,
        val region: RectF,
        /** File name with extension, e.g. "Figure 1.png". */
        val fileName: String,
        /** True when the label was parsed from the caption (false = p+index). */
        val labelled: Boolean,
    ) {
        /** File name without extension. */
        val stem: String get() = fileName.substringBeforeLast('.')
    }

    /** Cache directory for the reading AST. */
    fun cacheDir(): File = File(DesktopPlatform.context.cacheDir, "reading")

    /**
     * All extractable entries in reading order, from the cached reading
     * AST — see [ReadingAstCache].
     */
    suspend fun list(doc: OpenPdfDocument, paper: OpenPaper, cacheDir: File = cacheDir()): List<Extract> =
        listFromAst(ReadingAstCache.astJson(doc, paper.fileId, paper.file, cacheDir))

    /** The extractable entries of an already-computed AST — pure, testable. */
    internal fun listFromAst(ast: ByteArray): List<Extract> {
        // An AST with no "blocks" array yields no entries and doesn't throw.
        val blocks = JSONObject(String(ast, Charsets.UTF_8)).optJSONArray("blocks") ?: return emptyList()
        // Order matters: dedup works on the found blocks before naming, so collapsed twins never
        // use up a counter or a file stem.
        return named(distinct(found(blocks)))
    }

    /**
     * The extractable entry an annotation crops to. Null unless the item
     * is a figure/table with a crop region.
     */
    fun fromReadingItem(item: ReadingItem, sources: Map<String, SourceBlock>): Extract? {
        val kind = when (item.type) {
            "figure" -> Kind.FIGURE
            "table" -> Kind.TABLE
            else -> return null
        }
        val cropped = ReadingAnnotationMap.cropRegion(item, sources) ?: return null
        val (page, region) = cropped
        val caption = item.captionText?.trim().orEmpty()
        val key = CaptionLabel.captionKey(caption)
        val resolvedKind = kindOf(key, kind)
        // Without a caption key, the label falls back to "<kind>-p<page+1>" with no per-page
        // counter. Two unlabelled items on one page share a label and a file name.
        val label = key?.let { labelOf(it) } ?: "${resolvedKind.name.lowercase()}-p${page + 1}"
        return Extract(
            kind = resolvedKind, label = label, caption = caption,
            pageIndex = page, region = region,
            fileName = NotesExport.safeName(label) + "." + resolvedKind.extension,
            labelled = key != null,
        )
    }

    /**
     * Structured grid for a table entry, built from the characters and
     * rules inside its region — the same engine the CSV export uses.
     */
    suspend fun tableGrid(doc: OpenPdfDocument, extract: Extract): TableGrid {
        val chars = doc.regionChars(extract.pageIndex, extract.region)
        val rules = doc.regionRules(extract.pageIndex, extract.region)
        return TableGridBuilder.build(chars, rules, extract.region)
    }

    /**
     * Render every entry into [dir]/[folderName] at [dpi] and write an index.
     * A per-entry failure skips that entry and is counted; cancellation
     * still propagates.
     */
    suspend fun writeAll(
        doc: OpenPdfDocument,
        paper: OpenPaper,
        dir: File,
        dpi: Int,
        folderName: String = paper.exportStem(),
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result {
        val extracts = list(doc, paper)
        val folder = File(dir, folderName).also { withContext(Dispatchers.IO) { it.mkdirs() } }
        // Page labels are optional. If reading them fails, citations fall back to PageLabels.NONE
        // instead of failing the export.
        val labels = runCatching { PageLabels.of(doc) }.getOrDefault(PageLabels.NONE)
        val written = mutableListOf<Written>()
        var failed = 0
        extracts.forEachIndexed { index, extract ->
            onProgress(index, extracts.size)
            val entry = try {
                write(doc, extract, dpi, folder)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, like a null render, only counts this entry as failed. The
                // export goes on with the rest.
                null
            }
            // A null from write(), where a render returned no bitmap, counts as a failure just as
            // an exception does.
            if (entry != null) written += entry else failed++
        }
        onProgress(extracts.size, extracts.size)
        // Index: one row per written entry, with its page citation and review status.
        val index = indexMarkdown(paper.title, written, labels)
        // The index lists only written entries. Failed ones appear just in Result.failed.
        withContext(Dispatchers.IO) { File(folder, INDEX_FILE).writeText(index) }
        return Result(dir = folder, written = written, failed = failed)
    }

    private suspend fun write(doc: OpenPdfDocument, extract: Extract, dpi: Int, folder: File): Written? =
        when (extract.kind) {
            Kind.FIGURE -> writePng(doc, extract, dpi, File(folder, extract.fileName))?.let {
                // Figures carry a null confidence, so needsCheck is always false for them.
                Written(extract, it, confidence = null, notes = emptyList())
            }
            // A real grid → CSV tagged by its confidence. No grid → region
            // PNG under the table entry, flagged LOW so the index asks for
            // a check.
            Kind.TABLE -> {
                val grid = tableGrid(doc, extract)
                if (!grid.isEmpty) {
                    val file = File(folder, extract.fileName)
                    val bytes = Csv.bytes(grid.rows)
                    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                    Written(extract, file, grid.confidence, grid.notes)
                } else {
                    // A table with an empty grid is written as a PNG under the table's stem.
                    // isImageOnlyTable relies on that extension to recognise it.
                    val file = File(folder, extract.stem + "." + Kind.FIGURE.extension)
                    writePng(doc, extract, dpi, file)?.let {
                        // LOW is forced so needsCheck flags this entry in the index.
                        Written(extract, it, TableGrid.Confidence.LOW, grid.notes)
                    }
                }
            }
        }

    /** [extract]'s region rendered at [dpi] (the figure resolution setting by default); null when nothing renders. */
    suspend fun render(doc: OpenPdfDocument, extract: Extract, dpi: Int = com.bradania.mendeley.ui.AppPrefs.figureDpi): androidx.compose.ui.graphics.ImageBitmap? =
        RegionRender.render(doc, extract.pageIndex, extract.region, RegionRender.scaleFor(dpi))

    private suspend fun writePng(doc: OpenPdfDocument, extract: Extract, dpi: Int, file: File): File? {
        val bitmap = RegionRender.render(doc, extract.pageIndex, extract.region, RegionRender.scaleFor(dpi))
            ?: return null
        val bytes = withContext(Dispatchers.Default) { ImageFiles.pngBytes(bitmap) }
        withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        return file
    }

    /** One written entry: what was extracted and where it landed. */
    data class Written(
        val extract: Extract,
        val file: File,
        val confidence: TableGrid.Confidence?,
        val notes: List<String>,
    ) {
        /** A table whose grid did not parse, shipped as a region image
         *  under its entry name. */
        val isImageOnlyTable: Boolean get() = extract.kind == Kind.TABLE && file.extension == Kind.FIGURE.extension

        /** Needs the reader's eyes: a mis-parsed CSV is wrong data, and an
         *  image-only "table" is not data at all. */
        val needsCheck: Boolean get() = confidence != null && confidence != TableGrid.Confidence.HIGH
    }

    data class Result(val dir: File, val written: List<Written>, val failed: Int) {
        val figures: Int get() = written.count { it.extract.kind == Kind.FIGURE }
        val tables: Int get() = written.count { it.extract.kind == Kind.TABLE }
        val needsCheck: Int get() = written.count { it.needsCheck }
        val imageOnlyTables: Int get() = written.count { it.isImageOnlyTable }
    }

    /**
     * The bundle's index: one row per entry — canonical label, page citation,
     * file, caption, and the review flag with any grid notes.
     */
    internal fun indexMarkdown(title: String, written: List<Written>, labels: PageLabels): String {
        val heading = Markdown.heading(1, title.trim().ifEmpty { Strings.get("export.figures.index.title") })
        val headers = listOf("#", Strings.get("export.figures.index.label"), Strings.get("export.figures.index.page"),
                             Strings.get("export.figures.index.file"), Strings.get("export.figures.index.caption"),
                             Strings.get("export.figures.index.check"))
        val rows = written.mapIndexed { i, w ->
            val check = if (!w.needsCheck) "" else buildString {
                append(Strings.get("export.figures.index.check"))
                w.notes.takeIf { it.isNotEmpty() }?.let { append(" (").append(it.joinToString(", ")).append(')') }
            }
            listOf(
                (i + 1).toString(), w.extract.label, labels.cite(w.extract.pageIndex),
                Markdown.linkTo(w.file.name, w.file.name), w.extract.caption, check,
            )
        }
        return heading + Markdown.table(headers, rows)
    }

    // --- the content map → entries ---

    /** A figure/table block of the AST. */
    private class Found(
        val kind: Kind,
        /** Canonical key parsed from the caption ("figure-1"), or null. */
        val key: String?,
        val caption: String,
        val page: Int,
        /** Crop region — the drawn rect, cleared of its caption. */
        val region: RectF,
        /** The drawn rect itself — for sorting and de-duplication. */
        val drawn: RectF,
    )

    private fun found(blocks: JSONArray): List<Found> {
        /**
         * Every block is indexed by id first, so a caption block can be found even if it comes
         * after its figure. With duplicate ids, the last one wins.
         */
        val byId = HashMap<String, JSONObject>()
        for (i in 0 until blocks.length()) {
            val block = blocks.getJSONObject(i)
            byId[block.optString("id")] = block
        }
        val result = mutableListOf<Found>()
        for (i in 0 until blocks.length()) {
            val block = blocks.getJSONObject(i)
            val kind = when (block.optString("kind")) {
                "figure" -> Kind.FIGURE
                "table" -> Kind.TABLE
                else -> continue
            }
            // Only the first quad places the block. A block without quads can't be cropped, so it
            // is dropped.
            val quad = block.optJSONArray("quads")?.optJSONObject(0) ?: continue
            // Quad pages are 1-based in the AST, and a missing page is read as 1. Everything
            // downstream uses a 0-based index.
            val page = quad.optInt("page", 1) - 1
            val drawn = rectOf(quad)
            // An empty or unknown captionBlockId leaves the caption empty and the crop at the
            // drawn rect.
            val captionBlock = block.optString("captionBlockId").takeIf { it.isNotEmpty() }?.let { byId[it] }
            val caption = captionBlock?.optString("text")?.trim().orEmpty()
            // When the caption block has a rect on this page, the crop stops
            // clear of it; otherwise the drawn rect is used as is.
            val caption_box = captionBlock?.let { captionRect(it, page) }
            val region = caption_box?.let { ReadingAnnotationMap.clearOfCaption(drawn, it) } ?: drawn
            // The caption key can override the block's kind, so a block tagged "figure" whose
            // caption reads "Table 3" is exported as a table.
            result += Found(kindOf(CaptionLabel.captionKey(caption), kind), CaptionLabel.captionKey(caption), caption, page, region, drawn)
        }
        return result
    }

    /** Union of the caption block's quads on [page] — a caption may wrap lines. */
    private fun captionRect(caption: JSONObject, page: Int): RectF? {
        val quads = caption.optJSONArray("quads") ?: return null
        var union: RectF? = null
        for (q in 0 until quads.length()) {
            val quad = quads.getJSONObject(q)
            if (quad.optInt("page", 1) - 1 != page) continue
            val rect = rectOf(quad)
            // The union keeps the larger top and the smaller bottom because y grows upward,
            // matching overlaps().
            union = union?.let { RectF(minOf(it.left, rect.left), maxOf(it.top, rect.top), maxOf(it.right, rect.right), minOf(it.bottom, rect.bottom)) } ?: rect
        }
        return union
    }

    /**
     * Collapses entries on the same page with the same drawn rect, or with
     * the same key on overlapping rects. Sorted in flow order first, so the
     * result is stable; a twin with a proper caption replaces one without.
     */
    private fun distinct(found: List<Found>): List<Found> {
        val kept = mutableListOf<Found>()
        // The sort runs page first, then top to bottom (negated top, since y is up), then left to
        // right. On ties, keyed and properly captioned entries come first, so the first kept twin
        // is usually the better one and the result doesn't depend on AST order.
        for (entry in found.sortedWith(compareBy({ it.page }, { -it.drawn.top }, { it.drawn.left }, { it.key == null }, { !captionProper(it.caption) }))) {
            val dup = kept.indexOfFirst { other ->
                other.page == entry.page && (
                    sameRect(other.drawn, entry.drawn) ||
                    (other.key != null && other.key == entry.key && overlaps(other.drawn, entry.drawn))
                )
            }
            if (dup < 0) {
                kept += entry
            } else {
                val current = kept[dup]
                // A later twin replaces the kept one only when it has a proper caption and the
                // kept one doesn't. Otherwise the earlier, flow-order entry wins.
                if (captionProper(entry.caption) && !captionProper(current.caption)) kept[dup] = entry
            }
        }
        return kept
    }

    /** Header caption shape: a word, a number (arabic or roman), then a separator. */
    private fun captionProper(caption: String): Boolean = CAPTION_PROPER.containsMatchIn(caption)

    private fun overlaps(a: RectF, b: RectF): Boolean {
        val w = minOf(a.right, b.right) - maxOf(a.left, b.left)
        // Rects here are y-up page coordinates: top is the larger y, so vertical overlap is the
        // lower of the two tops minus the higher of the two bottoms.
        val h = minOf(a.top, b.top) - maxOf(a.bottom, b.bottom)
        if (w <= 0f || h <= 0f) return false
        // Overlap counts only when it covers more than half of the smaller rect. The area floor of
        // 1 keeps a degenerate rect from dividing by zero. Example: 10×10 and 10×4 sharing a 10×3
        // strip gives 30/40 = 0.75, so the two overlap.
        val smaller = minOf((a.right - a.left) * (a.top - a.bottom), (b.right - b.left) * (b.top - b.bottom)).coerceAtLeast(1f)
        return w * h / smaller > 0.5f
    }

    private fun sameRect(a: RectF, b: RectF): Boolean =
        kotlin.math.abs(a.left - b.left) < 1f && kotlin.math.abs(a.top - b.top) < 1f &&
            kotlin.math.abs(a.right - b.right) < 1f && kotlin.math.abs(a.bottom - b.bottom) < 1f

    /** Canonical key → display label ("table-2" → "Table 2"). */
    internal fun labelOf(key: String): String {
        val dash = key.indexOf('-')
        // A key with no dash is returned unchanged. Only the first dash splits, so "figure-s-1"
        // becomes "Figure s-1".
        if (dash < 0) return key
        val word = key.substring(0, dash).let { it.replaceFirstChar { c -> c.uppercase() } }
        return "$word ${key.substring(dash + 1)}"
    }

    private fun kindOf(key: String?, blockKind: Kind): Kind = when {
        key == null -> blockKind
        key.startsWith("table-") -> Kind.TABLE
        key.startsWith("figure-") || key.startsWith("algorithm-") || key.startsWith("scheme-") -> Kind.FIGURE
        else -> blockKind
    }

    /** Labels each entry; unlabelled ones count up per page and kind. File stems are made unique. */
    private fun named(found: List<Found>): List<Extract> {
        // The counter is per (page, kind), so unlabelled entries are numbered 1, 2… separately on
        // each page. For example, the second unlabelled table on page 3 becomes "table-p3-2".
        val unlabelled = HashMap<Pair<Int, Kind>, Int>()
        val labels = found.map { f ->
            f.key?.let { labelOf(it) }
                ?: "${f.kind.name.lowercase()}-p${f.page + 1}-" +
                   unlabelled.merge(f.page to f.kind, 1) { a, b -> a + b }
        }
        // Labels can repeat (two "Figure 1" captions) or collide after safeName, so file stems are
        // deduplicated here while the labels stay as they are.
        val names = uniqueNames(labels.map { NotesExport.safeName(it) })
        return found.mapIndexed { i, f ->
            Extract(f.kind, labels[i], f.caption, f.page, f.region, names[i] + "." + f.kind.extension, f.key != null)
        }
    }

    private fun rectOf(quad: JSONObject): RectF {
        val tl = quad.getJSONObject("top_left")
        val br = quad.getJSONObject("bottom_right")
        return RectF(tl.getDouble("x").toFloat(), tl.getDouble("y").toFloat(), br.getDouble("x").toFloat(), br.getDouble("y").toFloat())
    }

    /**
     * This matches a leading word, an optional space, arabic or roman digits, then a colon (ASCII
     * or full-width) or a dash. "Fig. 2:" and "Table IV —" match, but "Figure 2 shows" doesn't.
     */
    private val CAPTION_PROPER = Regex("^\\S+\\s*[0-9IVXivx]+\\s*[:：—–-]")
}
