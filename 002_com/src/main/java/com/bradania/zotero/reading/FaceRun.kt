package com.bradania.zotero.reading

/** A face change at [offset]: a run lasts up to the next run's offset,
 * and text before the first run has no known face. */
data class FaceRun(val offset: Int, val face: FaceClass) {

    companion object {
        /** The face at the first non-whitespace character of [text] from
         * [offset]; [FaceClass.UNKNOWN] when there is none or no run covers it.
         * Null when [runs] is empty. */
        fun faceFrom(runs: List<FaceRun>, text: String, offset: Int): FaceClass? {
            // Null separates "no face data at all" from UNKNOWN, meaning "data, but nothing here".
            if (runs.isEmpty()) return null
            var at = maxOf(offset, 0)
            while (at < text.length && text[at].isWhitespace()) at++
            if (at >= text.length) return FaceClass.UNKNOWN
            // Runs must be in ascending offset order; the last run starting at or before the
            // character holds.
            return runs.lastOrNull { it.offset <= at }?.face ?: FaceClass.UNKNOWN
        }

        /** Drops the runs ending before [by] and rebases the rest so that [by] becomes offset 0. */
        fun cut(runs: List<FaceRun>, by: Int): List<FaceRun> {
            // When no run starts at or before by, keep is -1 and every run is only shifted. For
            // runs at 0, 10, 20 cut by 15, the result is 0 and 5.
            val keep = runs.indexOfLast { it.offset <= by }
            return runs.mapIndexedNotNull { i, run ->
                when {
                    i < keep -> null
                    i == keep -> run.copy(offset = 0)
                    else -> run.copy(offset = run.offset - by)
                }
            }
        }

        /** Moves every run forward by [by]. */
        fun shifted(runs: List<FaceRun>, by: Int): List<FaceRun>
            = runs.map { it.copy(offset = it.offset + by) }
    }
}
