/*
 * Runs the native core's reading-structure audit on a document's reading rows and turns its JSON
 * output into typed findings, block reports and page reports. readingReport pulls the ast text
 * from the envelope and sends it with the page heights to BradaniaCore.readingAudit. It then
 * passes the returned bytes to Report.decode. Each json method writes the same field names decode
 * reads, so a report can be written out and read back. Every failure on the way, from a bad
 * envelope to a missing native library or an unparsable field, ends in the shared Report.EMPTY
 * rather than an exception.
 */
package com.bradania.mendeley.reading

import com.bradania.mendeley.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading-structure audit backed by the native core: the core's findings, per-block confidences
 * and per-page reflowability are decoded into a typed [Report].
 */
object DocumentStructureAudit {

    /** Finding/anomaly codes; the wire form is the enum name. */
    enum class Code {
        /**
         * Constant names are the wire strings themselves, so renaming one makes decode drop that
         * code from findings and anomaly lists.
         */
        PARA_SPLIT_MIDSENTENCE,
        PARA_TINY,
        PARA_FORMULA_FRAGMENT,
        CAP_ORPHAN_MENTION,
        CAP_WITHOUT_FIGURE,
        CAP_DUPLICATE_KEY,
        REF_LIST_SINGLE_BLOCK,
        REF_NO_YEARS,
        WORD_RUN_NO_SPACE,
        EQ_NO_MATH_WITNESS,
        TEXT_SUSPECT_SCALAR,
        TEXT_COMBINING_MARK_BEFORE_BASE,
        PAGE_TINY_BLOCKS,
        PAGE_MARGIN_EXTREME,
        PAGE_COLUMN_MISMATCH,
        PAGE_RESORTED_ONE_COLUMN,
        PAGE_GLYPH_JOIN_UNRELIABLE,
        PAGE_DROPPED_GLYPHS,
        PAGE_OVERLAID_DROPS,
        PAGE_HIDDEN_DROPS,
        ;

        /**
         * wire and of are inverses for every constant, which the json and decode methods depend
         * on.
         */
        val wire: String get() = name

        companion object {
            /**
             * Matching is exact and case-sensitive; an unknown name returns null rather than
             * throwing, and callers drop such entries.
             */
            fun of(wire: String): Code? = entries.firstOrNull { it.name == wire }
        }
    }

    /** One audit finding: a code on a page, optionally tied to a block id and/or a key. */
    class Finding(
        val code: Code,
        val page: Int,
        val blockId: String? = null,
        val key: String? = null,
    ) {
        /**
         * Null block id or key is left out of the object rather than written as JSON null.
         */
        fun json(): JSONObject = JSONObject()
            .put("code", code.wire)
            .put("page", page)
            .also { blockId?.let { b -> it.put("blockId", b) } }
            .also { key?.let { k -> it.put("key", k) } }

        /**
         * Equality covers all four fields, so two findings that differ only in key stay distinct
         * in sets and maps.
         */
        override fun equals(other: Any?): Boolean =
            other is Finding && other.code == code && other.page == page &&
                other.blockId == blockId && other.key == key
        /**
         * Hashes the same four fields that equals compares, so equal findings land in the same
         * bucket.
         */
        override fun hashCode(): Int = listOf(code, page, blockId, key).hashCode()
        /**
         * Null block id and key are omitted, e.g. "3 PARA_TINY b12" for page 3 with no key.
         */
        override fun toString(): String =
            listOfNotNull(page.toString(), code.wire, blockId, key).joinToString(" ")
    }

    /** Per-block confidence with the anomaly codes behind it. */
    class BlockReport(
        val id: String,
        val page: Int,
        val confidence: Double,
        val anomalies: List<Code>,
    ) {
        /**
         * Field names match those Report.decode reads for block rows, and anomalies are written by
         * name.
         */
        fun json(): JSONObject = JSONObject()
            .put("id", id)
            .put("page", page)
            .put("confidence", confidence)
            .put("anomalies", JSONArray(anomalies.map { it.wire }))
    }

    /** Per-page quality score and reflowability. */
    class PageReport(
        val page: Int,
        val anomalies: List<Code>,
        val score: Double,
        val reflowable: Boolean,
    ) {
        /**
         * Written with the same names the page decoder reads, so the row decodes back unchanged.
         */
        fun json(): JSONObject = JSONObject()
            .put("page", page)
            .put("anomalies", JSONArray(anomalies.map { it.wire }))
            .put("score", score)
            .put("reflowable", reflowable)
    }

    /** The full reading report: findings, block reports and page reports. */
    class Report(
        val findings: List<Finding>,
        val blocks: List<BlockReport>,
        val pages: List<PageReport>,
    ) {
        /** Findings tallied per code, sorted by code. */
        val countsByCode: Map<String, Int>
            get() = findings.groupingBy { it.code.wire }.eachCount().toSortedMap()

        /** Distinct pages per code (a page hit twice by one code counts once). */
        val pagesByCode: Map<String, Int>
            get() = findings.groupBy { it.code.wire }
                .mapValues { (_, fs) -> fs.map { it.page }.toHashSet().size }
                .toSortedMap()

        /** Pages not marked reflowable. */
        val pagesNotReflowable: List<Int>
            get() = pages.filter { !it.reflowable }.map { it.page }

        /** Ids of blocks with confidence below 0.5. */
        val lowConfidenceBlockIds: List<String>
            get() = blocks.filter { it.confidence < 0.5 }.map { it.id }

        /**
         * Nests each list's json output under the keys decode looks up. For example, Report.EMPTY
         * writes three empty arrays.
         */
        fun json(): JSONObject = JSONObject()
            .put("findings", JSONArray(findings.map { it.json() }))
            .put("blocks", JSONArray(blocks.map { it.json() }))
            .put("pages", JSONArray(pages.map { it.json() }))

        /**
         * EMPTY is a single shared instance, and its derived maps and lists are all empty.
         */
        companion object {
            // Shared empty result returned on every failure path of readingReport.
            val EMPTY = Report(emptyList(), emptyList(), emptyList())
            // Bytes are read as UTF-8. Text that is not a JSON object throws, and readingReport
            // turns that into EMPTY.
            fun decode(bytes: ByteArray): Report = decode(JSONObject(String(bytes, Charsets.UTF_8)))
            fun decode(json: JSONObject): Report {
                // A missing or non-array key gives an empty list, while an element that is not an
                // object throws and ends the whole decode.
                fun objectsOf(key: String): List<JSONObject> {
                    val a = json.optJSONArray(key) ?: return emptyList()
                    return (0 until a.length()).map { a.getJSONObject(it) }
                }
                // Anomalies are optional on both block and page rows; without the key the list is
                // empty.
                fun codesOf(o: JSONObject): List<Code> {
                    val a = o.optJSONArray("anomalies") ?: return emptyList()
                    // Unknown anomaly names are skipped, so a list can come back shorter than the
                    // core sent.
                    return (0 until a.length()).mapNotNull { Code.of(a.getString(it)) }
                }
                // An absent key and an explicit JSON null both map to null, so the optional field
                // is left out again when the finding is re-encoded.
                fun optStringOrNull(o: JSONObject, key: String): String? = if (o.has(key) && !o.isNull(key)) o.getString(key) else null
                // Findings whose code is not a known enum name are dropped, so a newer core can
                // add codes without breaking decoding; a missing "code" or "page" still throws.
                val findings = objectsOf("findings").mapNotNull { f ->
                    Code.of(f.getString("code"))?.let {
                        // Example: {"code":"PARA_TINY","page":3,"blockId":"b12"} becomes a finding
                        // with a null key that prints as "3 PARA_TINY b12".
                        Finding(
                            it, f.getInt("page"),
                            blockId = optStringOrNull(f, "blockId"), key = optStringOrNull(f, "key"),
                        )
                    }
                }
                // Unlike findings, block and page rows have no tolerant path: every listed field
                // must be present.
                val blocks = objectsOf("blocks").map { b ->
                    BlockReport(b.getString("id"), b.getInt("page"), b.getDouble("confidence"), codesOf(b))
                }
                // Example: {"page":2,"score":0.8,"reflowable":false} becomes a PageReport with no
                // anomalies, and pagesNotReflowable then lists 2.
                val pages = objectsOf("pages").map { p ->
                    PageReport(p.getInt("page"), codesOf(p), p.getDouble("score"), p.getBoolean("reflowable"))
                }
                // Each list keeps the order of the core's arrays; nothing is sorted or
                // deduplicated here.
                return Report(findings, blocks, pages)
            }
        }
    }

    /**
     * Audits the reading rows held in the envelope's `ast` field with the native core, given the
     * per-page heights. Returns [Report.EMPTY] when there is no AST, the native audit is
     * unavailable, or its output cannot be decoded.
     */
    fun readingReport(
        /** JSON envelope whose `ast` field carries the reading rows. */
        envelope: String,
        pageHeights: Map<Int, Double>,
    ): Report {
        // A malformed envelope yields null and a missing or null `ast` yields an empty string;
        // both end in Report.EMPTY on the next line rather than throwing.
        val snapshot = runCatching { JSONObject(envelope).optString("ast") }.getOrNull()
        if (snapshot.isNullOrEmpty()) return Report.EMPTY
        // Every entry of pageHeights is copied, so an empty map sends {}.
        val heights = JSONObject().also { o ->
            for ((page, height) in pageHeights) o.put(page.toString(), height)
        }
        // LinkageError covers UnsatisfiedLinkError, which is raised when the native library or
        // method cannot be linked.
        val bytes = try {
            // Page numbers become string keys because JSON object keys are strings, e.g. {1:
            // 792.0} is sent as {"1":792.0}.
            BradaniaCore.readingAudit(snapshot.toByteArray(Charsets.UTF_8), heights.toString().toByteArray(Charsets.UTF_8))
        } catch (_: LinkageError) {
            // Native audit unavailable.
            null
        }
        // A null result from the core is treated the same as a missing native library.
        if (bytes == null) return Report.EMPTY
        // Any decode failure, such as a finding without "page" or a block without "confidence",
        // discards the whole report instead of keeping the rows that did parse.
        return runCatching { Report.decode(bytes) }.getOrDefault(Report.EMPTY)
    }
}
