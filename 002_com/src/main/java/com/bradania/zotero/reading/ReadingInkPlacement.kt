package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkDocText
import com.bradania.zotero.ink.ReadingBucket
import com.bradania.zotero.ink.ReadingInkPart
import com.bradania.zotero.ink.StoredStroke
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import kotlin.math.floor
import kotlin.text.Charsets
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.LineJoinRecords
import com.bradania.mendeley.reading.ReadingInkSpace
import com.bradania.mendeley.reading.ReadingTextAnchor

/**
 * Places the stored reading ink on the shown reading rows, through the core's placement or,
 * when the core cannot answer, natively.
 */
object ReadingInkPlacement {

    /** The shown rows as the core's document, with their bucket lookups. */
    class Rows(
        /** The rows rendered as the core's document JSON (blocks, hidden block ids, unshown texts). */
        internal val documentJson: String,
        /** Block id → the ink bucket of its first shown row. */
        internal val bucketOfBlock: Map<String, Long>,
        /** The shown rows' own ink buckets. */
        internal val primary: Set<Long>,
        /** The secondary buckets of the shown blocks. */
        internal val secondary: Set<Long>,
        /** The first row shown for each primary or secondary bucket. */
        val rowOfBucket: Map<Long, ReadingItem>,
    ) {
        val isEmpty: Boolean get() = bucketOfBlock.isEmpty()

        /** Ordering rank of a bucket's strokes: primary, then secondary, then any other. */
        internal fun precedence(bucket: Long): Int = when (bucket) {
            in primary -> 0
            in secondary -> 1
            else -> 2
        }

        companion object {
            /**
             * An empty rows value has no blocks, so isEmpty is true and place returns the empty
             * result.
             */
            val EMPTY = Rows("{\"blocks\":[]}", emptyMap(), emptySet(), emptySet(), emptyMap())
        }
    }

    /** The reading rows rendered as the core's document, with their bucket lookups. */
    fun rows(
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
        hiddenTextPages: Set<Int> = emptySet(),
        legacyRegions: Map<String, List<Double>> = emptyMap(),
    ): Rows {
        val blocks = JSONArray()
        val shown = HashSet<String>()
        val indexed = HashSet<String>()
        val bucketOfBlock = LinkedHashMap<String, Long>()
        val primary = HashSet<Long>()
        val secondary = HashSet<Long>()
        val rowOfBucket = LinkedHashMap<Long, ReadingItem>()
        for ((position, item) in items.withIndex()) {
            val id = item.sourceBlockId
            if (id.isEmpty()) continue
            shown.add(id)
            item.captionBlockId?.let { shown.add(it) }
            bucketOfBlock.putIfAbsent(id, item.inkBucket)
            primary.add(item.inkBucket)
            val second = ReadingInkShown.secondaryBucket(id)
            secondary.add(second)
            rowOfBucket.putIfAbsent(item.inkBucket, item)
            rowOfBucket.putIfAbsent(second, item)
            val candidate = Candidate.of(item.inkCandidateJson)
            val kind = candidate.kind ?: kindToken(item)
            val source = sources[id]
            val pages = source?.lines?.map { it.pageIndex + 1 }.orEmpty()
            val block = JSONObject().put("id", id).put("kind", kind).put("page", item.sourcePage)
                .put("lastPage", maxOf(pages.maxOrNull() ?: item.sourcePage, item.sourcePage))
                .put("order", candidate.order ?: position)
            if (isTextKind(kind)) {
                val text = item.text
                text?.let { block.put("text", it) }
                // Line offsets are only given when the row shows the source block's own text.
                if (source != null && text != null && source.text == text) {
                    indexed.add(id)
                    basisLines(source, text)?.let { lines ->
                        block.put("lines", linesJson(lines))
                        // Line pages are only given when the basis lines match the source lines
                        // one to one, so each page pairs with its line.
                        if (lines.size == source.lines.size) {
                            block.put("linePages", JSONArray(source.lines.map { it.pageIndex + 1 }))
                        }
                    }
                    pdfLines(source)?.let { block.put("pdfLines", it) }
                } else {
                    block.put("basisRefused", true)
                }
            }
            if (isCardKind(kind)) {
                cardRegion(item, kind, sources)?.let { block.put("region", JSONArray(it)) }
                if (kind == "eq") {
                    legacyRegions[id]?.let { block.put("legacyRegion", JSONArray(it)) }
                }
                if (kind != "eq") {
                    block.put("hasCaption", item.captionText != null)
                }
            }
            candidate.fingerprint?.let { block.put("fingerprint", it) }
            blocks.put(block)
        }
        val hidden = JSONArray()
        val unshown = JSONArray()
        for ((id, source) in sources) {
            if (id !in shown) hidden.put(id)
            // A block whose text is not given line offsets on a shown row goes into the unshown
            // texts, with its join text when it has join lines; an empty text is skipped.
            if (id !in indexed && source.text.isNotEmpty()) {
                val pages = source.lines.map { it.pageIndex + 1 }
                val text = source.lineJoinLines?.let { LineJoinBasis.of(source.text, it) }?.lineJoinText
                    ?: source.text
                unshown.put(
                    JSONObject().put("id", id).put("text", text)
                        .put("page", pages.minOrNull() ?: 0).put("lastPage", pages.maxOrNull() ?: 0)
                )
            }
        }
        val document = JSONObject().put("blocks", blocks).put("hiddenBlockIDs", hidden)
            .put("unshownTexts", unshown)
        if (hiddenTextPages.isNotEmpty()) {
            document.put("hiddenTextPages", JSONArray(hiddenTextPages.sorted()))
        }
        return Rows(document.toString(), bucketOfBlock, primary, secondary, rowOfBucket)
    }

    /** A row's basis parts, derived from its one source block. */
    private fun basisLines(source: SourceBlock, text: String): List<LineJoinBasis.Line>? {
        // Join lines win when present; otherwise the source lines are used, but only if at least
        // one of them has a positive length.
        val lines = source.lineJoinLines.takeIf { it != null }
            ?: source.lines.map { LineJoinBasis.Line(it.blockTextOffset, it.length) }
                .takeIf { candidate -> candidate.any { it.length > 0 } }
        lines ?: return null
        // The lines are refused when they do not fit the row's text, which then gets no line
        // offsets.
        return lines.takeIf { LineJoinBasis.of(text, it) != null }
    }

    private fun linesJson(lines: List<LineJoinBasis.Line>): JSONArray {
        val array = JSONArray()
        for (line in lines) {
            val obj = JSONObject().put("offset", line.offset).put("length", line.length)
            if (line.insertedSpaces.isNotEmpty()) obj.put("insertedSpaces", JSONArray(line.insertedSpaces))
            line.legacyTail?.let { obj.put("legacyTail", it) }
            if (line.edits.isNotEmpty()) {
                obj.put("edits", LineJoinRecords.editsJson(line.edits))
            }
            array.put(obj)
        }
        return array
    }

    /** The source block's pdf lines; null unless every line has a pdf start index. */
    private fun pdfLines(source: SourceBlock): JSONArray? {
        if (source.lines.isEmpty() || source.lines.any { it.pdfStartIndex < 0 }) return null
        val array = JSONArray()
        for (line in source.lines) {
            val obj = JSONObject().put("page", line.pageIndex).put("pdfStart", line.pdfStartIndex)
                .put("length", line.length).put("offset", line.blockTextOffset)
            if (line.insertedSpaces.isNotEmpty()) obj.put("insertedSpaces", JSONArray(line.insertedSpaces))
            array.put(obj)
        }
        return array
    }

    /** A card's region as x, y, width and height; null when it has none. */
    private fun cardRegion(item: ReadingItem, kind: String, sources: Map<String, SourceBlock>): List<Double>? {
        // An equation spans the boxes of its lines on its first page.
        if (kind == "eq") {
            val source = sources[item.sourceBlockId] ?: return null
            val firstPage = source.lines.firstOrNull()?.pageIndex ?: return null
            // reduce never meets an empty list here, since the first line's own page always
            // matches.
            val box = source.lines.filter { it.pageIndex == firstPage }.map { it.box }
                .reduce { acc, rect -> acc.union(rect) }
            return listOf(
                box.minX.toDouble(), box.minY.toDouble(), box.width.toDouble(), box.height.toDouble(),
            )
        }
        // A figure or table uses its caption's figure block, else the block itself.
        val key = item.captionBlockId ?: item.sourceBlockId
        // A caption's figure or table is looked up under its "/figure" key first.
        val figure = sources["$key/figure"]
            ?: sources[key]?.takeIf { it.kind == "figure" || it.kind == "table" }
        figure ?: return null
        val line = figure.lines.firstOrNull() ?: return null
        val box = line.box ?: return null
        return listOf(box.minX.toDouble(), box.minY.toDouble(), box.width.toDouble(), box.height.toDouble())
    }

    /** The core's kind token for a row. */
    fun kindToken(item: ReadingItem): String = when (item.type) {
        "translation" -> "tr"
        "figure" -> "fig"
        "reference" -> "ref"
        "table" -> "tbl"
        "equation" -> "eq"
        "heading" -> "h${item.level}"
        "pageImage" -> "page"
        "paragraph" -> "p"
        else -> item.type
    }

    fun isTextKind(token: String): Boolean = token == "p" || token == "ref" ||
        (token.length >= 2 && token[0] == 'h' && token.drop(1).all { it.isDigit() })

    fun isCardKind(token: String): Boolean =
        token == "eq" || token == "fig" || token == "tbl"

    /** A row's ink candidate: its kind, order and fingerprint, where given. */
    private class Candidate(val kind: String?, val order: Int?, val fingerprint: String?) {
        companion object {
            private val FINGERPRINT = Regex("\"fingerprint\"\\s*:\\s*(\\d+)")

            fun of(json: String): Candidate {
                val obj = runCatching { JSONObject(json) }.getOrNull()
                val kind = obj?.optString("kind")?.ifEmpty { null }
                // optInt would give 0 for a missing key, so order is only taken when the key is
                // present; otherwise the row's position is used.
                val order = obj?.takeIf { it.has("order") }?.optInt("order")
                // The fingerprint is read from the raw text so that its digits stay exact.
                val fingerprint = FINGERPRINT.find(json)?.groupValues?.get(1)
                return Candidate(kind, order, fingerprint)
            }
        }
    }

    /** What is known about the doc's buckets beyond the doc itself. */
    class Evidence(
        /** The device's record of bucket bases. */
        val record: InkDeviceRecord? = null,
        /** SHA-1 of the content the recorded bases are checked against. */
        val contentSha1: String? = null,
        /** The document's stale tables, a further source of block bases. */
        val tables: List<Map<*, *>> = emptyList(),
    ) {
        companion object {
            val NONE = Evidence()
        }
    }

    class BucketEvidence(
        val bucket: Long,
        val space: String?,
        /** The bucket's identity, written as doc text. */
        val identityJson: String?,
        /** The basis used for the bucket; null when there is none. */
        val basis: InkDeviceRecord.Basis?,
    )

    /** The core's bucket input plus the per-bucket evidence kept for the result. */
    class Buckets(val json: JSONArray, val evidence: Map<Long, BucketEvidence>, val tombstones: List<String>)

    /**
     * The core's bucket entries for the doc's reading ink.
     *
     * @param doc the doc.json bytes
     * @param ambiguity the uniqueness check of a text among the document's texts: the ambiguous
     * locations and whether the check ran, or null when it failed
     */
    internal fun buckets(
        doc: ByteArray, evidence: Evidence,
        ambiguity: (String, List<String>) -> Pair<List<Any?>?, Boolean>? = ::coreAmbiguity,
        now: Instant = Instant.now(), stripBases: Boolean = false, shapes: Boolean = true,
    ): Buckets {
        val root = runCatching { InkDocText.parse(doc) as? Map<*, *> }.getOrNull()
            ?: return Buckets(JSONArray(), emptyMap(), emptyList())
        val tombs = (root["tombstones"] as? Map<*, *>)?.keys?.filterIsInstance<String>().orEmpty()
        val entries = JSONArray()
        val resolved = LinkedHashMap<Long, BucketEvidence>()
        val stale = StaleTables(evidence.tables, ambiguity)
        for (entry in (root["reading"] as? List<*>).orEmpty()) {
            val raw = entry as? Map<*, *> ?: continue
            val number = (raw["bucket"] as? InkDocText.Raw)?.text?.toLongOrNull() ?: continue
            // Buckets in an unknown space are left out.
            val space = raw["space"] as? String
            if (ReadingInkSpace.isUnknownLabel(space)) {
                continue
            }
            val anchored = ReadingInkSpace.isTextAnchored(space)
            val strokes = JSONArray()
            for ((index, value) in (raw["strokes"] as? List<*>).orEmpty().withIndex()) {
                strokeJson(value as? Map<*, *> ?: continue, index, anchored, shapes)?.let { strokes.put(it) }
            }
            // With stripped bases the identity is taken from the basis first.
            val identity = (if (stripBases) (raw["basis"] as? Map<*, *>)?.get("identity") as? Map<*, *> else null)
                ?: (raw["identity"] as? Map<*, *>)
            val identityJson = identity?.let { InkDocText.write(it) }
            val writerBasis = if (stripBases) null else raw["basis"] as? Map<*, *>
            // The device's recorded basis, unless the doc's own basis is adopted over it.
            val recorded = evidence.record?.basis(number)
                ?.let { captured -> onContent(captured, evidence.contentSha1) }
            val fromWriter = writerBasis?.let { InkDeviceRecord.Basis.adopting(it, now, null) }
            // The writer's basis replaces the recorded one only when the device record adopts it.
            val captured = fromWriter?.takeIf { InkDeviceRecord.adopts(it, recorded) } ?: recorded
            // Stale tables are not consulted for secondary buckets or written bases.
            val blockID = identity?.get("blockID") as? String
            // A secondary bucket is recognised by its number equalling the hash of its own block
            // id.
            val generated = blockID != null && ReadingInkShown.secondaryBucket(blockID) == number
            val fromStaleTable = if (!generated && captured?.source != "written") {
                stale.block(blockID, number)
            } else null
            // A stale table hit is merged over the recorded basis and that result is sent as the
            // basis.
            val authoritative =
                fromStaleTable?.let { InkDeviceRecord.merging(recorded, it.basis(now)) } ?: recorded
            val record = JSONObject().put("number", number.toString()).put("strokes", strokes)
            if (identityJson != null) record.put("identity", identityJson)
            if (writerBasis != null) {
                record.put("wireBasis", InkDocText.write(writerBasis))
            }
            authoritative?.let { record.put("basis", it.getJson()) }
            fromStaleTable?.let { old -> old.oldPDFLines()?.let { record.put("oldPDFLines", it) } }
            entries.put(record)
            resolved[number] = BucketEvidence(
                number, space, identityJson, fromStaleTable?.basis(now) ?: captured
            )
        }
        return Buckets(entries, resolved, tombs)
    }

    /** A stroke's core entry; null when it has too few points or no readable anchor. */
    private fun strokeJson(stroke: Map<*, *>, index: Int, textual: Boolean, shapes: Boolean): JSONObject? {
        val points = (stroke["points"] as? List<*>).orEmpty()
        // A stroke needs at least two points, and a text-anchored stroke at least three, or it is
        // left out of the core's input.
        if (points.size < 2 || (textual && points.size < 3)) return null
        val out = JSONObject().put("index", index)
        val id = stroke["id"] as? String
        id?.let { out.put("id", it) }
        if (textual) {
            // A text-anchored stroke's first x carries its character index.
            val x = ((points[0] as? Map<*, *>)?.get("x") as? InkDocText.Raw)?.text?.toDoubleOrNull()
                ?: return null
            // Each character index takes a band of 3000 x units, so an x of 7500 gives index 2; a
            // negative x is clamped to index 0.
            out.put("anchor", maxOf(floor(x / 3000f).toInt(), 0))
        } else {
            out.put("anchor", "row")
        }
        id?.let { ulidSeconds(it) }?.let { out.put("writtenAt", it) }
        if (shapes) {
            out.put("geometryKey", geometryKey(stroke, points))
        }
        return out
    }

    /** A 64-bit FNV-1a hash, in hex, of the stroke's tool, color, width and quantised points. */
    private fun geometryKey(stroke: Map<*, *>, points: List<*>): String {
        val key = StringBuilder()
        key.append(stroke["tool"] as? String ?: "pen").append('|')
        key.append(stroke["color"] as? String ?: "").append('|')
        key.append(quantised(stroke["width"])).append('|')
        for (point in points) {
            val p = point as? Map<*, *>
            key.append(quantised(p?.get("x"))).append(',').append(quantised(p?.get("y"))).append(';')
        }
        // FNV-1a 64-bit offset basis as an unsigned value; each byte is xored in and then
        // multiplied by the FNV prime, wrapping modulo 2^64, so equal keys always give equal hex
        // strings.
        var hash = 0xcbf29ce484222325UL
        for (b in key.toString().toByteArray(Charsets.UTF_8)) {
            // The byte is masked to 0..255 first, since a negative Byte widened to ULong would set
            // the high bits.
            hash = hash xor (b.toULong() and 0xffUL)
            hash *= 1099511628211UL
        }
        return hash.toString(16)
    }

    private fun quantised(value: Any?): Long =
        Math.round(((value as? InkDocText.Raw)?.text?.toDoubleOrNull() ?: 0.0) * 100)

    /** The document's stale tables, looked up by block id or by bucket. */
    private class StaleTables(
        tables: List<Map<*, *>>,
        private val ambiguity: (String, List<String>) -> Pair<List<Any?>?, Boolean>?,
    ) {
        private val tables = tables
        private val texts = HashMap<Int, List<String>>()
        private val byID: List<Map<String?, Map<*, *>>> by lazy {
            this.tables.map { doc -> doc.blocks().associateBy({ it["id"] as? String }, { it }) }
        }
        private val byBucket: List<Map<Long, Map<*, *>>> by lazy {
            this.tables.map { doc ->
                doc.blocks().filter { it["id"] is String }
                    .associateBy({ fnv1a(it["id"] as String) }, { it })
            }
        }

        inner class Hit(private val tableIndex: Int, private val table: Map<*, *>, val block: Map<*, *>) {
            private var made: InkDeviceRecord.Basis? = null

            fun basis(now: Instant): InkDeviceRecord.Basis {
                // The basis is built once per hit and cached, so repeated calls give the same
                // object and capture time.
                made?.let { return it }
                val pairs = LinkedHashMap<String, Any?>()
                pairs["source"] = "stale-ast"
                pairs["blockID"] = block["id"]
                block["kind"]?.let { pairs["kind"] = it }
                block["page"]?.let { pairs["page"] = it }
                (block["lastPage"] ?: block["page"])?.let { pairs["lastPage"] = it }
                var checked = false
                (block["text"] as? String)?.let { text ->
                    pairs["text"] = text
                    block["textForm"]?.let { pairs["textForm"] = it }
                    // The text is checked for uniqueness among its own table's texts.
                    val answer = ambiguity(
                        text, texts.getOrPut(tableIndex) {
                            table.blocks().mapNotNull { it["text"] as? String }
                        }
                    )
                    // The text is marked as checked only when the check both answered and ran; a
                    // failed check leaves uniqueChecked false.
                    if (answer != null && answer.second) {
                        checked = true
                        pairs["ambiguous"] = answer.first ?: emptyList<Any?>()
                    }
                }
                pairs["uniqueChecked"] = InkDocText.Raw(checked.toString())
                val region = block["region"] ?: regionOfCaption(block, table)
                region?.let { pairs["region"] = it }
                // Captured at whole seconds.
                pairs["capturedAt"] = Instant.ofEpochSecond(now.epochSecond).toString()
                (table["capturedAt"] as? String)?.let { pairs["ownTableCapturedAt"] = it }
                (table["contentSha1"] as? String)?.takeIf { it.isNotEmpty() }?.let { pairs["contentSha1"] = it }
                // The map built above is always a valid basis, so the non-null assertion holds.
                return InkDeviceRecord.Basis.of(InkDocText.write(pairs))!!.also { made = it }
            }

            /** A caption's region: that of the figure or table it captions. */
            private fun regionOfCaption(block: Map<*, *>, table: Map<*, *>): Any? {
                if (block["kind"] != "caption") return null
                val captionID = block["id"] as? String ?: return null
                return table.blocks().firstOrNull { other ->
                    (other["kind"] == "figure" || other["kind"] == "table") &&
                        other["captionBlockId"] == captionID
                }?.get("region")
            }

            /** The block's recorded pdf lines; null when there are none or one is unreadable. */
            fun oldPDFLines(): JSONArray? {
                val lineMap = (block["lineMap"] as? List<*>).orEmpty()
                if (lineMap.isEmpty()) return null
                val lines = JSONArray()
                for (entry in lineMap) {
                    // One malformed line entry refuses the whole line map, so a partial map is
                    // never sent.
                    val row = entry as? List<*> ?: return null
                    fun n(at: Int) = (row.getOrNull(at) as? InkDocText.Raw)?.text?.toIntOrNull()
                    val out = JSONObject().put(
                        "page", n(0) ?: return null
                    ).put("pdfStart", n(1) ?: return null
                    ).put("length", n(2) ?: return null
                    ).put("offset", n(3) ?: return null)
                    (row.getOrNull(4) as? List<*>)?.let { raw ->
                        val spaces = raw.mapNotNull { (it as? InkDocText.Raw)?.text?.toIntOrNull() }
                        if (spaces.isNotEmpty()) out.put("insertedSpaces", JSONArray(spaces))
                    }
                    lines.put(out)
                }
                return lines
            }
        }

        /** The tables' blocks under the id, or under the bucket when there is no id; lineJoin text first. */
        fun block(blockID: String?, number: Long): Hit? {
            if (tables.isEmpty()) return null
            val matches = tables.indices.mapNotNull { index ->
                val hit = if (blockID != null) byID[index][blockID] else byBucket[index][number]
                hit?.let { Hit(index, tables[index], it) }
            }
            // A block with lineJoin text form is preferred across tables, then the first table
            // that matches.
            return matches.firstOrNull { it.block["textForm"] == "lineJoin" } ?: matches.firstOrNull()
        }

        private fun Map<*, *>.blocks(): List<Map<*, *>> =
            ((this)["blocks"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }

        /** A block id's bucket: its 64-bit FNV-1a hash over UTF-8, kept non-negative. */
        private fun fnv1a(text: String): Long {
            // The same FNV-1a offset basis as a signed Long; Long multiplication wraps just like
            // the unsigned form, so the bits match an unsigned implementation.
            var hash = -3750763034362895579L
            for (b in text.toByteArray(Charsets.UTF_8)) {
                hash = hash xor (b.toLong() and 0xffL)
                hash *= 1099511628211L
            }
            // The sign bit is cleared so a block id always maps to a non-negative bucket number.
            return hash and 0x7fffffffffffffffL
        }
    }

    data class Unplaced(
        val bucket: Long,
        val index: Int,
        val id: String?,
        /** The core's reason for not placing the stroke. */
        val reason: String,
        val page: Int?,
        val anchor: Int?,
    )

    class Result(
        /** Row bucket → the strokes drawn on that row. */
        val shown: Map<Long, ReadingBucket>,
        /** Strokes the core could not place, in bucket and index order. */
        val unplaced: List<Unplaced>,
        /** The per-bucket evidence the placement used. */
        val evidence: Map<Long, BucketEvidence>,
        /** How many strokes were drawn. */
        val drawnCount: Int,
        /** Bucket → its shown row. */
        val rowOfBucket: Map<Long, ReadingItem> = emptyMap(),
    ) {
        companion object {
            val EMPTY = Result(emptyMap(), emptyList(), emptyMap(), 0)
        }
    }

    /** Each shown block's own and secondary buckets, placed on its row without the core. */
    internal fun natively(rows: Rows, stored: Map<Long, ReadingBucket>): Result {
        val buckets = LinkedHashMap<Long, ReadingBucket>()
        for ((block, row) in rows.bucketOfBlock) {
            val own = stored[row]
            val translation = stored[ReadingInkShown.secondaryBucket(block)]
            if (own == null && translation == null) continue
            // The secondary bucket's strokes are appended only when no own stroke has the same id,
            // so each id shows once.
            val strokes = (own?.strokes.orEmpty() + translation?.strokes.orEmpty().filter { a ->
                own?.strokes?.none { b -> b.id == a.id } ?: true
            })
            // The secondary bucket's strokes are only recorded as from another bucket when the row
            // also has its own bucket.
            val abroad = if (translation != null && own != null) {
                translation.strokes.associate {
                    it.id to ReadingInkPart(translation.bucket, translation.space, translation.anchorWidth, null)
                }
            } else emptyMap()
            // At least one of the two is non-null here, because of the check above.
            val whole = own ?: translation!!
            buckets[row] = ReadingBucket(row, whole.space, whole.anchorWidth, strokes, abroad)
        }
        return Result(buckets, emptyList(), emptyMap(), buckets.values.sumOf { it.strokes.size }, rows.rowOfBucket)
    }

    /** The core's placement output assembled into rows. */
    internal fun result(output: ByteArray, rows: Rows, stored: Map<Long, ReadingBucket>,
               evidence: Map<Long, BucketEvidence>): Result {
        class Drawn(val source: Long, val index: Int, val stroke: StoredStroke, val drawnAs: StoredStroke?)

        val json = JSONObject(String(output, Charsets.UTF_8))
        val byRow = LinkedHashMap<Long, MutableList<Drawn>>()
        val drawn = HashSet<String>() // the identities of the drawn strokes
        val unplaced = ArrayList<Unplaced>()
        val strokes = json.optJSONArray("strokes") ?: JSONArray()
        for (i in 0 until strokes.length()) {
            val entry = strokes.getJSONObject(i)
            val bucket = entry.optString("bucket").toLongOrNull() ?: continue
            val index = entry.optInt("index", -1)
            /**
             * Entries naming a bucket or index that is not stored are skipped.
             */
            val stroke = stored[bucket]?.strokes?.getOrNull(index) ?: continue
            when (entry.optString("placed")) {
                "row", "text" -> {
                    // A stroke placed on a block that has no shown row is dropped.
                    val shownOn = rows.bucketOfBlock[entry.optString("blockID")]
                        ?: continue
                    drawn.add(identity(entry, bucket, index))
                    // Text strokes move to their new line-join index; card strokes map between regions.
                    val drawnAs =
                        if (entry.optString("placed") == "text") {
                            if (entry.has("lineJoinIndex")) reanchored(stroke, entry.getInt("lineJoinIndex")) else null
                        } else {
                            val from = entry.optJSONArray("oldRegion")?.doubles()
                            val to = entry.optJSONArray("newRegion")?.doubles()
                            if (from != null && to != null) {
                                ReadingCardMap.mapped(
                                    stroke, kindOfRow(rows, shownOn), from, to
                                )
                            } else null
                        }
                    byRow.getOrPut(shownOn) { mutableListOf() }
                        .add(Drawn(bucket, index, stroke, drawnAs))
                }
                // Strokes of a gone translation row are not listed.
                "unplaced" -> if (entry.optString("reason") != "translationRowGone") {
                    val anchored = stored[bucket]?.let {
                        ReadingInkSpace.isTextAnchored(it.space)
                    } ?: false
                    val anchor = if (anchored && stroke.points.size > 2) {
                        ReadingTextAnchor.decode(stroke.points[0]).charIndex
                    } else null
                    unplaced.add(Unplaced(bucket, index, entry.optString("id").ifEmpty { null },
                        entry.optString("reason"), if (entry.has("page")) entry.getInt("page") else null, anchor))
                }
            }
        }
        // Each stroke is listed once, and not at all when it was also drawn.
        val unplacedIDs = HashSet<String>()
        // Unplaced entries are sorted by bucket and index, then keyed by id, or by bucket and
        // index when there is no id; duplicates and already drawn strokes are dropped.
        val reported = unplaced.sortedWith(compareBy({ it.bucket }, { it.index }))
            .filter { entry ->
                val key = entry.id ?: "${entry.bucket}:${entry.index}"
                key !in drawn && unplacedIDs.add(key)
            }
        // A row's strokes go in precedence, bucket and index order; the row's own bucket leads when present.
        val map = LinkedHashMap<Long, ReadingBucket>()
        for ((row, parts) in byRow) {
            val ordered = parts.sortedWith(
                compareBy({ rows.precedence(it.source) }, { it.source }, { it.index })
            )
            // The row's own bucket gives the space and anchor width when one of its strokes is on
            // the row; otherwise the first ordered stroke's bucket does.
            val own = stored[row]?.takeIf { ordered.any { part -> part.source == row } }
                ?: stored.getValue(ordered.first().source)
            val abroad = HashMap<String, ReadingInkPart>()
            val options = HashMap<String, StoredStroke>()
            for (part in ordered) {
                part.drawnAs?.let { options[part.stroke.id] = it }
                if (part.source != own.bucket) {
                    val storedFrom = stored.getValue(part.source)
                    abroad[part.stroke.id] = ReadingInkPart(
                        part.source, storedFrom.space, storedFrom.anchorWidth,
                        evidence[part.source]?.identityJson,
                    )
                }
            }
            map[row] = ReadingBucket(row, own.space, own.anchorWidth, ordered.map { it.stroke }, abroad, options)
        }
        return Result(map, reported, evidence, json.optInt("drawnCount"), rows.rowOfBucket)
    }

    /** A placed stroke's id, else its bucket and index. */
    private fun identity(s: JSONObject, bucket: Long, index: Int): String =
        s.optString("id").ifEmpty { "$bucket:$index" }

    /**
     * The stored buckets whose every stroke is drawn unchanged on the bucket's own row, with none
     * unplaced and none shown on another row.
     */
    fun nativeBuckets(result: Result, rows: Rows, stored: Map<Long, ReadingBucket>): Set<Long> {
        val drawn = HashMap<Long, Int>()
        val elsewhere = HashSet<Long>()
        for ((row, bucket) in result.shown) {
            for (stroke in bucket.strokes) {
                val source = bucket.storedElsewhere[stroke.id]?.bucket ?: row
                if (!bucket.drawnAs.containsKey(stroke.id)) {
                    // A stroke drawn as is counts against its bucket only when the bucket's row is
                    // not this row.
                    if (rows.rowOfBucket[source]?.inkBucket != row) elsewhere.add(source)
                } else {
                    // A stroke drawn in an altered form never lets its bucket count as native.
                    elsewhere.add(source)
                }
                drawn.merge(source, 1, Int::plus)
            }
        }
        val listed = result.unplaced.mapTo(HashSet()) { it.bucket }
        return stored.filter { (number, bucket) ->
            number !in elsewhere && number !in listed &&
                drawn[number] == bucket.strokes.size && rows.rowOfBucket[number] != null
        }.keys
    }

    /**
     * Re-assembles the rows of the changed buckets from the stored strokes, or null when a changed
     * bucket needs the core's placement again.
     */
    fun patched(
        previous: Result, native: Set<Long>, known: Set<Long>, rows: Rows,
        stored: Map<Long, ReadingBucket>, changed: Set<Long>,
    ): Result? {
        // With nothing changed the previous result is returned as is.
        if (changed.isEmpty()) return previous
        // Only native buckets, new buckets with a row, and removed buckets are patched locally.
        for (bucket in changed) {
            // Any other changed bucket needs the core again, so the whole patch returns null.
            val ok = bucket in native ||
                bucket !in known && stored.containsKey(bucket) && rows.rowOfBucket[bucket] != null ||
                !stored.containsKey(bucket)
            if (!ok) return null
        }
        val positions = LinkedHashMap(previous.shown)
        for (edited in changed) {
            val row = rows.rowOfBucket[edited]?.inkBucket ?: continue
            val current = positions[row]
            // The edited bucket's strokes are first removed from its row, then added back from
            // storage.
            val kept = (current?.strokes ?: emptyList()).filter { visible ->
                val source = current!!.storedElsewhere[visible.id]?.bucket ?: row
                source != edited && stored.containsKey(source)
            }
            val incoming = stored[edited]?.strokes ?: emptyList()
            val source = HashMap<String, Long>().apply {
                for (visible in kept) put(visible.id, current!!.storedElsewhere[visible.id]?.bucket ?: row)
                for (stroke in incoming) put(stroke.id, edited)
            }
            // Strokes keep their stored order within their source bucket.
            val order = HashMap<String, Int>()
            for (bucket in source.values.toSet()) {
                stored[bucket]?.strokes?.forEachIndexed { position, stroke -> order[stroke.id] = position }
            }
            val whole = (kept + incoming).sortedWith(
                compareBy(
                    { rows.precedence(source.getValue(it.id)) },
                    { source.getValue(it.id) },
                    { order[it.id] ?: 0 },
                )
            )
            // A row left with no strokes is dropped from the result.
            if (whole.isEmpty()) { positions.remove(row); continue }
            val own = stored[row]?.takeIf { whole.any { source[it.id] == row } }
                ?: stored.getValue(source.getValue(whole.first().id))
            val abroad = HashMap<String, ReadingInkPart>()
            for (visible in whole) {
                val bucket = source.getValue(visible.id)
                if (bucket != own.bucket) abroad[visible.id] = current?.storedElsewhere?.get(visible.id)
                    ?: stored.getValue(bucket).let { part ->
                        ReadingInkPart(
                            bucket, part.space, part.anchorWidth,
                            previous.evidence[bucket]?.identityJson,
                        )
                    }
            }
            val carried = HashMap<String, StoredStroke>()
            for ((id, drawn) in current?.drawnAs ?: emptyMap()) {
                // An altered form is kept only for strokes not from the edited bucket; the edited
                // strokes come back as stored.
                if (source[id] != null && source[id] != edited) carried[id] = drawn
            }
            positions[row] = ReadingBucket(row, own.space, own.anchorWidth, whole, abroad, carried)
        }
        // Unplaced strokes stay listed only while they still exist.
        val existing = HashSet<String>().also { ids ->
            stored.values.forEach { bucket -> bucket.strokes.forEach { ids.add(it.id) } }
        }
        // Entries with no id cannot be matched to storage, so they are kept.
        val stale = previous.unplaced.filter { it.id == null || it.id in existing }
        return Result(
            positions, stale, previous.evidence,
            positions.values.sumOf { it.strokes.size },
            rows.rowOfBucket,
        )
    }

    private fun kindOfRow(rows: Rows, bucket: Long): String =
        rows.rowOfBucket[bucket]?.let { Candidate.of(it.inkCandidateJson).kind ?: kindToken(it) } ?: ""

    /** The stroke with its head anchored at the character index; null when it already is. */
    private fun reanchored(stroke: StoredStroke, index: Int): StoredStroke? {
        val head = stroke.points.firstOrNull() ?: return null
        val decoded = ReadingTextAnchor.decode(head)
        if (decoded.charIndex == index) return null
        val moved = ReadingTextAnchor.encode(index, decoded.dxEm, decoded.dyLines)
        return stroke.copy(points = listOf(moved) + stroke.points.drop(1))
    }

    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Epoch seconds of a ULID's 48-bit millisecond timestamp; null unless the id is exactly 26
     * Crockford characters whose timestamp fits in 48 bits.
     */
    internal fun ulidSeconds(id: String): Double? {
        // Lowercase letters are refused, since the alphabet here is uppercase only.
        if (id.length != 26 || id.any { it !in CROCKFORD }) return null
        var value = 0L
        // The first 10 Crockford characters carry 50 bits; the ULID timestamp is only the low 48,
        // so a larger value is refused.
        for (char in id.take(10)) {
            value = (value shl 5) or CROCKFORD.indexOf(char).toLong()
        }
        if (value >= 1L shl 48) return null
        // Milliseconds become fractional seconds, for example 1500 gives 1.5.
        return value / 1000.0
    }

    /** A basis taken on other content keeps only the fields that do not depend on the content. */
    private fun onContent(basis: InkDeviceRecord.Basis, content: String?): InkDeviceRecord.Basis {
        val taken = basis.contentSha1
        // A basis is kept whole when either hash is missing or the hashes are equal.
        if (content == null || taken == null || taken == content) return basis
        // The basis JSON is parsed here as a map; fields tied to layout are dropped when the
        // content differs.
        val tree = InkDocText.parse(basis.getJson().toByteArray(Charsets.UTF_8)) as Map<*, *>
        val kept = tree.filterKeys {
            it !in setOf("region", "rowWidth", "rowHeight", "textScale", "ownTableCapturedAt", "localRow")
        }
        return InkDeviceRecord.Basis.of(InkDocText.write(kept)) ?: basis
    }

    /** The core's uniqueness check of a text among the document's texts; null when it fails. */
    private fun coreAmbiguity(text: String, texts: List<String>): Pair<List<Any?>?, Boolean>? {
        val params = JSONObject().put("text", text).put("documentTexts", JSONArray(texts))
        val answer = runCatching {
            val bytes = BradaniaCore.inkWrittenBasis(params.toString().toByteArray(Charsets.UTF_8))
            JSONObject(String(bytes, Charsets.UTF_8))
        }.getOrNull() ?: return null
        val basis = answer.opt("basis") as? String ?: return null
        val tree = InkDocText.parse(basis.toByteArray(Charsets.UTF_8)) as? Map<*, *> ?: return null
        val checked = (tree["uniqueChecked"] as? InkDocText.Raw)?.text == "true"
        return (tree["ambiguous"] as? List<*>) to checked
    }

    /** The core's input JSON: the document, the buckets and the tombstones. */
    internal fun input(rows: Rows, buckets: Buckets): String {
        val out = StringBuilder(rows.documentJson.length + 256)
        // The document JSON is already serialised, so it is appended as is rather than parsed
        // again.
        out.append("{\"document\":").append(rows.documentJson)
        out.append(",\"buckets\":").append(buckets.json.toString())
        out.append(",\"tombstones\":").append(JSONArray(buckets.tombstones).toString())
        out.append('}')
        return out.toString()
    }

    /**
     * Places the stored ink through the core: first with the full evidence, then without the
     * device record and tables, then with no evidence and stripped bases; when the core never
     * answers, the rows fall back to native placement.
     */
    fun place(
        rows: Rows, doc: ByteArray, stored: Map<Long, ReadingBucket>, evidence: Evidence = Evidence.NONE,
        core: (ByteArray) -> ByteArray? = { BradaniaCore.inkPlace(it) },
        ambiguity: (String, List<String>) -> Pair<List<Any?>?, Boolean>? = ::coreAmbiguity,
        stripBases: Boolean = false, shapes: Boolean = true,
    ): Result {
        // With no stored ink or no shown rows nothing is placed and the core is not called.
        if (stored.isEmpty() || rows.isEmpty) return Result.EMPTY
        val concessions = listOf(
            evidence,
            Evidence(null, evidence.contentSha1, emptyList()),
        )
        for (given in concessions) {
            val table = buckets(doc, given, ambiguity, stripBases = stripBases, shapes = shapes)
            // A core failure moves on to the next try with less evidence; the first answer is
            // used.
            runCatching { core(input(rows, table).toByteArray(Charsets.UTF_8)) }
                .getOrNull()?.let { return result(it, rows, stored, table.evidence) }
        }
        val table = buckets(doc, Evidence.NONE, ambiguity, stripBases = true, shapes = shapes)
        runCatching { core(input(rows, table).toByteArray(Charsets.UTF_8)) }
            .getOrNull()?.let { return result(it, rows, stored, table.evidence) }
        // Native placement lists no unplaced strokes and no evidence.
        return natively(rows, stored)
    }

    private fun JSONArray.doubles(): List<Double> =
        (0 until length()).map { getDouble(it) }
}
