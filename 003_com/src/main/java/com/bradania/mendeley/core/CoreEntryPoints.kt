package com.bradania.mendeley.core

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Calls every native entry point of [BradaniaCore] once, so that a missing or
 * mismatched one surfaces as a LinkageError here instead of on a real call.
 */
@StabilityInferred(parameters = 1)
object CoreEntryPoints {

    /** Whether probing every entry point finished without a LinkageError. */
    val present: Boolean by lazy {
        // Only LinkageError counts as absent; any other exception escapes the lazy, leaving it
        // uninitialized, so the next read probes again.
        try {
            probe()
            true
        } catch (e: LinkageError) {
            false
        }
    }

    private fun probe() {
        // A zero handle lets each call bind without needing a real document or line set.
        val none = 0L
        val noBytes = byteArrayOf(0)
        val noArgs = IntArray(0)

        // PDF entry points
        BradaniaCore.pdfOpen(noBytes)
        // A path that cannot exist exercises the path-based open without touching a real file.
        BradaniaCore.pdfOpenPath("/nonexistent/bradania-core-entry-points.pdf")
        BradaniaCore.pdfPageCount(none)
        BradaniaCore.pdfPageGlyphs(none, 0)
        BradaniaCore.pdfGlyphRuns(none, 0, "[]".toByteArray())
        BradaniaCore.pdfEmbeddedStructure(none, 0)
        BradaniaCore.pdfPageArtifacts(none, 0)
        BradaniaCore.pdfFontNames(none, 0, 0)
        BradaniaCore.pdfClose(none)

        // Line entry points
        BradaniaCore.linesAssemble(none, 0)
        BradaniaCore.linesOpen(none, -1, noBytes)
        BradaniaCore.linesRestate(none, noBytes)
        BradaniaCore.linesCount(none)
        BradaniaCore.linesUnits(none, 0)
        BradaniaCore.linesUnitsRange(none, 0, 0)
        BradaniaCore.linesCall(none, 0, noArgs)
        BradaniaCore.linesCallF64(none, 0, noArgs, DoubleArray(0))
        BradaniaCore.linesSpacing(none, noArgs)
        BradaniaCore.linesCallRows(none, 0, noArgs)
        // These take one-element arrays rather than empty ones like the other argument calls.
        BradaniaCore.linesLearnBands(none, intArrayOf(0))
        BradaniaCore.linesMarkPieces(none, intArrayOf(0), 1.0)
        BradaniaCore.linesClose(none)
    }
}
