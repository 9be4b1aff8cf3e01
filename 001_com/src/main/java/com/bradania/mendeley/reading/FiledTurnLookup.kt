package com.bradania.mendeley.reading

/**
 * The filed quarter-turns of [page] as recorded while building the AST, or
 * `null` when none were recorded for it.
 */
internal class FiledTurnLookup(private val filedTurns: LinkedHashMap<Int, Int>) {
    /**
     * Only non-zero turns were recorded, so a page filed at 0 also yields null.
     */
    suspend operator fun invoke(page: Int): Int? = filedTurns[page]
}
