package com.bradania.mendeley.core

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONObject

/**
 * A page's glyph runs as decoded from the core's JSON form.
 */
@StabilityInferred(parameters = 0)
data class CoreGlyphRuns(
    /** The schema version, read from `v`. */
    val version: Int,
    /** The page's glyph count. */
    val count: Int,
    /** The digest string carried in the document. */
    val digest: String,
    /** The runs in document order. */
    val runs: List<Run>,
) {
    /** `start` inclusive, `end` exclusive; decoding rejects an empty run. */
    @StabilityInferred(parameters = 1)
    data class Run(val start: Int, val end: Int)

    /** The runs' glyph indices flattened, in run order. */
    val glyphs: IntArray get() = runs.flatMap { it.start until it.end }.toIntArray()

    companion object {
        /**
         * Decodes the wire form. Any run that is not a pair of integers with
         * `start < end` throws, so a malformed shape is an error.
         */
        fun decode(bytes: ByteArray): CoreGlyphRuns {
            // Malformed JSON, or a missing `v`, `count`, `digest` or `runs` key, throws
            // JSONException here.
            val obj = JSONObject(String(bytes, Charsets.UTF_8))
            val rs = obj.getJSONArray("runs")
            return CoreGlyphRuns(
                version = obj.getInt("v"),
                count = obj.getInt("count"),
                digest = obj.getString("digest"),
                runs = (0 until rs.length()).map { i ->
                    val r = rs.getJSONArray(i)
                    // Each run must be exactly a two-number array; a longer or shorter one is
                    // rejected rather than truncated.
                    require(r.length() == 2) { "a run of ${r.length()} numbers" }
                    val run = Run(r.getInt(0), r.getInt(1))
                    // Runs [[2,5],[7,8]] give glyphs 2,3,4,7; `count` is never checked against
                    // them.
                    require(run.start < run.end) { "an empty run" }
                    run
                },
            )
        }
    }
}
