package com.bradania.mendeley.reading

/** The pure half of script-run rendering: sub/superscript runs of a block's text. */
object ReadingScripts {

    /**
     * Keeps the runs that lie within the block's final text and overlap no
     * inline math span; overlap is plain interval intersection.
     */
    fun usable(runs: List<ScriptRun>, textLength: Int, math: List<InlineMathSpan>): List<ScriptRun> =
        runs.filter { r ->
            r.start >= 0 && r.length > 0 && r.end <= textLength &&
                math.none { it.start < r.end && r.start < it.end }
        }
}
