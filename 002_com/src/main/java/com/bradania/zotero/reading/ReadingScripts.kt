package com.bradania.zotero.reading

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.em
import org.json.JSONArray
import com.bradania.mendeley.reading.InlineMathSpan

/**
 * The pure half of script-run rendering: sub/superscript runs read from the
 * native blocks tree, conveyed by size plus baseline shift only.
 */
object ReadingScripts {

    /** Size ratio of a script glyph against its surround. */
    const val SIZE_RATIO = 0.7f

    /** Baseline shifts as a fraction of the surrounding size: superscripts rise, subscripts drop. */
    class Shift private constructor(val rise: BaselineShift, val drop: BaselineShift) {
        companion object {
            // One pair of shifts per text renderer.
            val ANDROID = Shift(BaselineShift(0.3f), BaselineShift(-0.075f))
            /**
             * These pairs are used as given; the rise and drop magnitudes differ between the two
             * renderers.
             */
            val SKIA = Shift(BaselineShift(0.58f), BaselineShift(-0.15f))
        }
    }

    /**
     * Reads script runs from the wire. `kind` is "sup" or "sub"; any other
     * kind is skipped, as are runs with a negative offset or no length.
     */
    fun parse(array: JSONArray?): List<ScriptRun> {
        if (array == null) return emptyList()
        val runs = ArrayList<ScriptRun>(array.length())
        for (i in 0 until array.length()) {
            val run = array.optJSONObject(i) ?: continue
            // An absent kind reads as an empty string and is skipped like any unknown kind.
            val superscript = when (run.optString("kind")) {
                "sup" -> true
                "sub" -> false
                else -> continue
            }
            // A missing offset defaults to -1, so the check below drops the run instead of placing
            // it at the start.
            val start = run.optInt("blockTextOffset", -1)
            val length = run.optInt("utf16Length", 0)
            // Runs are kept only with an offset of zero or more and a length of at least one.
            if (start < 0 || length <= 0) continue
            runs.add(
                ScriptRun(
                    start = start,
                    length = length,
                    superscript = superscript,
                    gluedBefore = run.optBoolean("gluedBefore", false),
                    gluedAfter = run.optBoolean("gluedAfter", false),
                )
            )
        }
        return runs
    }

    /**
     * Keeps the runs that lie within the block's final text and overlap no
     * inline math span; overlap is plain interval intersection.
     */
    fun usable(runs: List<ScriptRun>, textLength: Int, math: List<InlineMathSpan>): List<ScriptRun> =
        runs.filter { r ->
            r.start >= 0 && r.length > 0 && r.end <= textLength &&
                math.none { it.start < r.end && r.start < it.end }
        }

    /**
     * The text the viewer reads: each glued side swaps its boundary whitespace
     * for WORD JOINER. Each swap replaces one character, so run offsets stay
     * valid on the shown text.
     */
    fun shownText(text: String, runs: List<ScriptRun>): String {
        // Copies the text on the first swap only; indexes outside the text or on
        // non-whitespace are left alone.
        fun CharArray?.at(index: Int): CharArray? {
            // Glue is applied only where whitespace sits, so a glued side next to a letter or past
            // either end of the text changes nothing.
            if (index !in text.indices || !text[index].isWhitespace()) return this
            // The array is copied once and then shared by every later swap.
            return (this ?: text.toCharArray()).also { it[index] = GLUED }
        }
        var out: CharArray? = null
        for (run in runs) {
            if (run.gluedBefore) out = out.at(run.start - 1)
            if (run.gluedAfter) out = out.at(run.end)
        }
        // When no swap happened, the same input string is returned without a copy.
        return out?.let { String(it) } ?: text
    }

    /**
     * Swapping a space for this joiner keeps the script from breaking away from its neighbour at a
     * line wrap without changing text length.
     */
    const val GLUED = '\u2060' // WORD JOINER

    /** The run's style: smaller and shifted off the baseline, with no weight change. */
    fun style(run: ScriptRun, shift: Shift): SpanStyle = SpanStyle(
        fontSize = SIZE_RATIO.em,
        baselineShift = if (run.superscript) shift.rise else shift.drop,
    )
}
