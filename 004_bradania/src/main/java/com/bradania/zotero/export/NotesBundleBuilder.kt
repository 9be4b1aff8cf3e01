package com.bradania.zotero.export

import com.bradania.zotero.annotations.AnnotationKind
import java.time.Instant
import kotlin.math.abs

/**
 * Assembles a notes bundle (one CSL item plus its annotations as notes) from a paper,
 * its annotations and, when available, its structure analysis.
 */
object NotesBundleBuilder {

    /** Bibliographic data for one paper. */
    data class Paper(
        val fileId: String,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        val arxiv: String? = null,
        val zoteroItemKey: String? = null,
        val zoteroGroupId: String? = null,
    )

    /** One annotation, already flattened out of whichever carrier it arrived in. */
    data class Annotation(
        val id: String,
        val kind: String,
        val rects: List<NotesStructure.Rect>,
        val text: String?,
        val comment: String?,
        val colorArgb: Int,
        /** ISO-8601 when known. */
        val createdAt: String?,
    ) {
        /** The page of the first rect, or page 1 when there are no rects. */
        val primaryPage: Int get() = rects.firstOrNull()?.page ?: 1
    }

    /** Builds the bundle; [now] stamps the export and stands in for missing creation times. */
    fun build(
        paper: Paper,
        annotations: List<Annotation>,
        structure: NotesStructure?,
        source: String,
        now: Instant = Instant.now(),
    ): NotesBundle {
        val item = cslItem(paper)
        // Without a structure no index is built and every note has an empty section path and no
        // block id.
        val index = structure?.let { BlockOwnerIndex(it) }
        val notes = readingOrder(annotations)
            .map { ann ->
                val owner = index?.let { owningBlock(ann, it) }
                BundleNote(
                    id = ann.id,
                    itemId = item.id,
                    kind = ann.kind,
                    page = ann.primaryPage,
                    // Empty when no block owns the annotation.
                    sectionPath = owner?.sectionPath ?: emptyList(),
                    blockId = owner?.id,
                    text = ann.text?.trim()?.takeIf { it.isNotEmpty() },
                    comment = ann.comment?.trim()?.takeIf { it.isNotEmpty() },
                    color = hex(ann.colorArgb),
                    // Falls back to the export time when the annotation has no timestamp.
                    createdAt = ann.createdAt ?: now.toString(),
                    zoteroSelectUri = item.zoteroSelectUri,
                    bradaniaUri = "bradania://annotation/${ann.id}",
                )
            }
        return NotesBundle(exportedAt = now, source = source, items = listOf(item), notes = notes)
    }

    // --- Block ownership -----------------------------------------------------------

    /**
     * Lookup from a page to the blocks that can touch it, built once per build by
     * inverting the block list on page. Figures, tables and blocks without quads are
     * left out.
     */
    class BlockOwnerIndex(structure: NotesStructure) {
        private val blocks: List<NotesStructure.Block> = structure.blocks
        private val indicesByPage: Map<Int, List<Int>> = run {
            val byPage = HashMap<Int, ArrayList<Int>>()
            blocks.forEachIndexed { i, block ->
                if (block.kind == "figure" || block.kind == "table") return@forEachIndexed
                if (block.quads.isEmpty()) return@forEachIndexed
                // A block may have quads on several pages; it is indexed under each of them.
                for (page in block.quads.mapTo(HashSet()) { it.page }) {
                    byPage.getOrPut(page) { ArrayList() }.add(i)
                }
            }
            byPage
        }

        /** Candidate blocks for [pages], deduplicated, in block order. */
        fun candidates(pages: Collection<Int>): List<NotesStructure.Block> =
            pages.toSet()
                .flatMap { indicesByPage[it].orEmpty() }
                .toSortedSet()
                .map { blocks[it] }
    }

    /** The block owning [annotation] among the candidates of [index], if any. */
    fun owningBlock(annotation: Annotation, index: BlockOwnerIndex): NotesStructure.Block? =
        if (AnnotationKind.isPointAnchored(annotation.kind)) {
            // Point-anchored kinds go to the first block whose union rect on the page
            // holds the midpoint of the first rect.
            val anchor = annotation.rects.firstOrNull() ?: return null
            // Midpoint of the first rect, e.g. minX 100 and maxX 200 give px 150.
            val px = (anchor.minX + anchor.maxX) / 2f
            val py = (anchor.minY + anchor.maxY) / 2f
            val page = annotation.primaryPage
            // Only candidates on the first rect's page are tried, and the first match in block
            // order wins.
            index.candidates(listOf(page)).firstOrNull { block ->
                block.unionRect(page)?.let { owns(px, py, it) } ?: false
            }
        } else {
            // Otherwise the candidate with the largest overlap with the annotation's rects wins.
            var best: NotesStructure.Block? = null
            var bestOverlap = 0f
            for (block in index.candidates(annotation.rects.map { it.page })) {
                var overlap = 0f
                for (q in block.quads) {
                    for (r in annotation.rects) {
                        if (r.page == q.page) {
                            // Overlap is summed over every quad and rect pair, so a rect crossing
                            // two quads of one block counts twice.
                            val w = minOf(r.maxX, q.maxX) - maxOf(r.minX, q.minX)
                            val h = minOf(r.maxY, q.maxY) - maxOf(r.minY, q.minY)
                            // Zero-width or zero-height intersections pass the check but add
                            // nothing to the area.
                            if (w >= 0f && h >= 0f) overlap += w * h
                        }
                    }
                }
                // Ties keep the earlier candidate, which is the lower block index, because only a
                // strictly larger overlap replaces it. Zero overlap never wins, so the result is
                // null when nothing intersects.
                if (overlap > 0f && overlap > bestOverlap) {
                    best = block
                    bestOverlap = overlap
                }
            }
            best
        }

    /**
     * Slack, in PDF points, above and below a block within which a point anchor still
     * counts as owned by it.
     */
    const val VERTICAL_TOLERANCE = 12f

    private fun owns(x: Float, y: Float, block: NotesStructure.Rect): Boolean {
        // A block rect with neither positive height nor positive width never owns a point; NaN
        // sizes fail these checks too.
        if (!(block.height > 0f) && !(block.width > 0f)) return false
        // Strict containment: half-open on both axes, so a point on the right or top edge falls
        // through to the tolerance test below.
        if (x >= block.minX && x < block.maxX && y >= block.minY && y < block.maxY) return true
        // The tolerance widens only the vertical range, and inclusively; horizontal bounds stay
        // half-open. With maxY 700, a point at y 712 is still owned, y 712.5 is not.
        return x >= block.minX && x < block.maxX &&
            y >= block.minY - VERTICAL_TOLERANCE && y <= block.maxY + VERTICAL_TOLERANCE
    }

    private fun NotesStructure.Block.unionRect(page: Int): NotesStructure.Rect? =
        quads.filter { it.page == page }.reduceOrNull { a, b ->
            NotesStructure.Rect(
                page = page,
                minX = minOf(a.minX, b.minX), minY = minOf(a.minY, b.minY),
                maxX = maxOf(a.maxX, b.maxX), maxY = maxOf(a.maxY, b.maxY),
            )
        }

    // --- CSL-JSON item --------------------------------------------------------------

    fun cslItem(paper: Paper): CslItem {
        val key = paper.zoteroItemKey
        // An empty group id is treated like no group, so the select URI then points at the
        // personal library.
        val groupId = paper.zoteroGroupId?.takeIf { it.isNotEmpty() }
        // Without an item key there is no select URI, and notes get a null deviceUrl.
        val selectUri = key?.let {
            if (groupId == null) {
                "zotero://select/library/items/$it"
            } else {
                "zotero://select/groups/$groupId/items/$it"
            }
        }
        // A title that is all whitespace is kept untrimmed rather than emptied.
        val title = paper.title.trim()
        return CslItem(
            id = key ?: paper.fileId,
            type = "article-journal",
            title = title.ifEmpty { paper.title },
            author = paper.authors.map(::parseName),
            year = paper.year,
            doi = paper.doi?.takeIf { it.isNotEmpty() },
            url = paper.doi?.takeIf { it.isNotEmpty() }?.let { "https://doi.org/$it" }
                ?: paper.arxiv?.takeIf { it.isNotEmpty() }?.let { "https://arxiv.org/abs/$it" },
            zoteroItemKey = key,
            zoteroGroupId = groupId,
            zoteroSelectUri = selectUri,
            bradaniaFileId = paper.fileId,
        )
    }

    /**
     * Splits a free-form author string into CSL name parts.
     *
     * "Family, Given" is split at the comma; "Given Family" takes the last token as the
     * family name. Anything that fits neither form is kept whole as `literal`.
     */
    fun parseName(raw: String): CslItem.Name {
        val s = raw.trim()
        val comma = s.indexOf(',')
        if (comma >= 0) {
            val family = s.substring(0, comma).trim()
            val given = s.substring(comma + 1).trim()
            // A leading comma leaves no family name, so the whole string is kept as a literal,
            // e.g. ", Ada".
            return if (family.isEmpty()) CslItem.Name(literal = s)
            else CslItem.Name(family = family, given = given.ifEmpty { null })
        }
        // Splits on single spaces only; tabs stay inside a token. "Ada King Lovelace" gives family
        // "Lovelace", given "Ada King".
        val parts = s.split(' ').filter { it.isNotEmpty() }
        // A single word or an empty string becomes a literal name.
        return if (parts.size < 2) CslItem.Name(literal = s)
        else CslItem.Name(family = parts.last(), given = parts.dropLast(1).joinToString(" "))
    }

    // --- Plumbing -------------------------------------------------------------------

    /** Page by page, then top-to-bottom and left-to-right within a page. */
    private fun readingOrder(annotations: List<Annotation>): List<Annotation> {
        // Insertion sort comparing first rects, with a small tolerance band on the line height.
        val out = ArrayList<Annotation>(annotations.size)
        for (candidate in annotations) {
            var i = out.size
            // Walks left only while the candidate strictly precedes, so equal annotations keep
            // their input order and the sort is stable.
            while (i > 0 && readingOrderBefore(candidate, out[i - 1])) i--
            out.add(i, candidate)
        }
        return out
    }

    private fun readingOrderBefore(a: Annotation, b: Annotation): Boolean {
        if (a.primaryPage != b.primaryPage) return a.primaryPage < b.primaryPage
        // Annotations without rects sort as if their first rect sat at the origin of their page,
        // which is page 1.
        val ay = a.rects.firstOrNull()?.maxY ?: 0f
        val by = b.rects.firstOrNull()?.maxY ?: 0f
        // Lines whose first-rect tops differ by at most 2 points count as the same line and fall
        // through to the left-to-right test; otherwise the higher top comes first.
        if (abs(ay - by) > 2f) return ay > by // maxY is the top in PDF user space
        return (a.rects.firstOrNull()?.minX ?: 0f) < (b.rects.firstOrNull()?.minX ?: 0f)
    }

    /** `#rrggbb`, alpha dropped. */
    private fun hex(argb: Int): String = "#%06x".format(argb and 0xFFFFFF)
}
