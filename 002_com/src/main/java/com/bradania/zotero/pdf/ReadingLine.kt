package com.bradania.zotero.pdf

import android.graphics.RectF

import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.reading.FaceClass
import com.bradania.zotero.reading.FaceRun
import com.bradania.zotero.reading.InlineScriptRules
import com.bradania.zotero.reading.LineGlyphs

/**
 * Only rect, text and fontSize are required; every other field defaults to empty, false, null or
 * UNKNOWN.
 */
data class ReadingLine(
    val rect: RectF,
    val text: String,
    val fontSize: Double,
    /** True when this fragment continues into the next one. */
    val joinsNext: Boolean = false,
    /** Page char index of [text]'s first character. Negative when unknown. */
    val startCharIndex: Int = -1,
    /** The line's font name; empty when unknown. */
    val fontName: String = "",
    val isBold: Boolean = false,
    val mathFontRatio: Float = 0f,
    val significantSizes: Set<Float> = emptySet(),
    val mathRuns: List<MathRun> = emptyList(),
    val scriptRuns: List<InlineScriptRules.Run> = emptyList(),
    val baseline: Float? = null,
    val pdfInserted: List<Int> = emptyList(),
    val pdfOmitted: List<Int> = emptyList(),
    val labelFace: FaceClass = FaceClass.UNKNOWN,
    val endFace: FaceClass = FaceClass.UNKNOWN,
    val faceRuns: List<FaceRun> = emptyList(),
    /** The artifact kind of this line, when it is one. */
    val artifact: CoreArtifact.Kind? = null,
    val glyphs: LineGlyphs? = null,
    val scripts: InlineScriptRules.LineScripts? = null,
    /** The line is set sideways on the page. */
    val turned: Boolean = false,
) {
    /** The font size rounded to the nearest half point. */
    val estimatorFontSize: Float get() = Math.round(fontSize * 2) / 2.0f
}
