package com.bradania.desktop.family

import com.bradania.desktop.export.FigureTableExtractor
import java.io.File

/** Adapts the extractor's cache directory to a `() -> File`. */
internal class FigureCacheDirFunction(
    private val extractor: FigureTableExtractor,
) : () -> File {
    /**
     * Calls the extractor on each invoke, so every call gets its current cache directory.
     */
    override fun invoke(): File = extractor.cacheDir()
}
