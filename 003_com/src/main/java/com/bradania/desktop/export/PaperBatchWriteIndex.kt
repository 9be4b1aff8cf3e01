package com.bradania.desktop.export

import java.io.File

/**
 * Writes [text] to the index file in [tally]'s directory and returns the
 * failure as a value instead of throwing it.
 */
internal fun <R> PaperBatch<R>.writeIndexResult(tally: PaperBatch.Tally<R>, text: String): Result<Unit> =
    runCatching { File(tally.dir, indexFileName).writeText(text) }
