package com.bradania.mendeley.mendeley

import com.bradania.mendeley.annotations.MarginStampCleanup
import com.bradania.mendeley.annotations.MarginStampNotes
import com.bradania.mendeley.reading.ReadingAstCache

/**
 * The margin stamp lines of a paper, derived from its annotations,
 * the cleaned page stamps and the noted pages.
 */
suspend fun paperStampLines(
    annotations: () -> ByteArray,
    stamps: MarginStampCleanup.PageStamps,
    noted: suspend () -> ReadingAstCache.StampPages,
) = MarginStampNotes.paperStamps(annotations(), stamps, noted())
