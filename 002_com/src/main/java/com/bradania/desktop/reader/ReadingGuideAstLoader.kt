package com.bradania.desktop.reader

/** Loads the guide's AST from the reader state. */
internal class ReadingGuideAstLoader(private val state: ReaderState) {
    /**
     * Suspends while the guide's AST is produced by the reader state.
     */
    suspend fun run() = state.guideAst()
}
