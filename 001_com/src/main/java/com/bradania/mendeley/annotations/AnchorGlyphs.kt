/*
 * Stores and reads back a per-page glyph address for a text annotation. Pages are built from the
 * core's runs through Page.of and written with toJson. fromJson accepts only a whole, well-formed
 * address with at least one page.
 */
package com.bradania.mendeley.annotations

import com.bradania.mendeley.core.CoreGlyphRuns
import org.json.JSONArray
import org.json.JSONObject

/**
 * A text annotation's glyph address: for each page it spans, the core's glyph runs under it
 * together with the page's glyph count and digest, so it can be landed again only on the same
 * glyphs. [v] is the core's glyph schema version. See [AnchorGlyphAddress].
 */
data class AnchorGlyphs(val v: Int, val pages: List<Page>) {
    /** One page of the address: zero-based [page], the page's glyph [count] and [digest], the runs. */
    data class Page(val page: Int, val count: Int, val digest: String, val runs: List<CoreGlyphRuns.Run>) {
        /** The runs' glyph indices flattened, in run order. */
        fun glyphs(): IntArray = runs.flatMap { it.start until it.end }.toIntArray()

        /**
         * Each run goes out as [start, end] with end exclusive, as in glyphs: runs [2,5] and
         * [9,10] cover glyphs 2, 3, 4 and 9.
         */
        fun toJson(): JSONObject =
            JSONObject()
                .put("page", page)
                .put("count", count)
                .put("digest", digest)
                .put("runs", JSONArray(runs.map { JSONArray(listOf(it.start, it.end)) }))

        companion object {
            // count, digest and runs are taken as they stand from [runs]; only the page number is
            // supplied here.
            fun of(page: Int, runs: CoreGlyphRuns): Page = Page(page, runs.count, runs.digest, runs.runs)
        }
    }

    /** The address's part on zero-based [page], or null when it does not span that page. */
    fun page(page: Int): Page? = pages.firstOrNull { it.page == page }

    fun toJson(): JSONObject = JSONObject().put("v", v).put("pages", JSONArray(pages.map { it.toJson() }))

    companion object {
        /** The address in [json]; null for a missing, empty or malformed one. */
        fun fromJson(json: JSONObject?): AnchorGlyphs? {
            if (json == null) return null
            // A missing key, wrong type or bad run throws inside runCatching, so one bad page
            // makes the whole address null.
            return runCatching {
                val ps = json.getJSONArray("pages")
                val pages = (0 until ps.length()).map { i ->
                    val p = ps.getJSONObject(i)
                    val rs = p.getJSONArray("runs")
                    Page(
                        page = p.getInt("page"),
                        count = p.getInt("count"),
                        digest = p.getString("digest"),
                        runs = (0 until rs.length()).map { j ->
                            val r = rs.getJSONArray(j)
                            // A run must hold exactly two numbers with start below end; [3, 3] or
                            // [5, 2] is refused.
                            require(r.length() == 2 && r.getInt(0) < r.getInt(1))
                            CoreGlyphRuns.Run(r.getInt(0), r.getInt(1))
                        },
                    )
                }
                // A missing v also voids the address. An empty pages array parses but becomes null
                // below.
                AnchorGlyphs(json.getInt("v"), pages)
            }.getOrNull()?.takeIf { it.pages.isNotEmpty() }
        }
    }
}
