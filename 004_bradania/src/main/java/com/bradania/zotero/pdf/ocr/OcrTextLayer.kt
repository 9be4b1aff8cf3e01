package com.bradania.zotero.pdf.ocr

import kotlin.math.max
import kotlin.math.min

/**
 * The text layer of one document: its recognized pages.
 */
data class OcrTextLayer(
    val pageCount: Int,
    val pages: List<OcrPage> = emptyList(),
    /** Script families the recognizer has been run with. */
    val languages: List<String> = emptyList(),
) {
    /** 0-based indices of pages that have been OCR'd. */
    val recognizedPageIndices: Set<Int> get() = pages.mapTo(HashSet()) { it.pageIndex }

    fun page(pageIndex: Int): OcrPage? = pages.firstOrNull { it.pageIndex == pageIndex }

    /** This layer with [page] merged in — replacing any earlier reading of the same page. */
    fun merged(page: OcrPage): OcrTextLayer =
        copy(pages = (pages.filterNot { it.pageIndex == page.pageIndex } + page).sortedBy { it.pageIndex })

    /** This layer with [scripts] added to [languages], without duplicates. */
    fun withLanguages(scripts: Collection<String>): OcrTextLayer =
        copy(languages = (languages + scripts).distinct())

    /**
     * Occurrences of [query], compared after folding with [TextFold]. After a hit the search
     * continues past its end, so overlapping hits are not reported.
     *
     * A match never ends right before a kana sound-mark: the mark belongs to the character in
     * front of it, so such a hit would split one character in two.
     */
    fun search(query: String, limit: Int = 400): List<OcrMatch> {
        val needle = TextFold.fold(query.trim()).text
        if (needle.isEmpty() || limit <= 0) return emptyList()
        val out = mutableListOf<OcrMatch>()
        for (boxPage in pages.sortedBy { it.pageIndex }) {
            for ((lineIndex, line) in boxPage.lines.withIndex()) {
                val folded = TextFold.fold(line.text)
                var from = 0
                // Stops once too little folded text remains to hold the needle, so indexOf is
                // never asked past the last possible start.
                while (from <= folded.text.length - needle.length) {
                    val hit = folded.text.indexOf(needle, from)
                    if (hit < 0) break
                    val end = hit + needle.length
                    if (end < folded.text.length && TextFold.isVoicingMark(folded.text[end])) {
                        // The hit would split a character from its sound-mark: skip it and look
                        // again one position further.
                        from = hit + 1
                        continue
                    }
                    // folded.origin maps each folded index back to an index in line.text, so
                    // offsets reported to callers are always in the unfolded line text.
                    val origLo = folded.origin[hit]
                    // The end of the hit maps to the origin of the next folded character, or to
                    // the line's end when the hit reaches the end of the folded text. The max with
                    // origLo + 1 keeps the range at least one character wide when folding merged
                    // several characters into one.
                    val origHi = max(
                        if (end < folded.origin.size) folded.origin[end] else line.text.length,
                        origLo + 1,
                    )
                    out += OcrMatch(
                        pageIndex = boxPage.pageIndex,
                        lineIndex = lineIndex,
                        start = origLo,
                        end = origHi,
                        rect = line.rectForCharacters(origLo, origHi),
                        preview = line.preview(origLo, origHi),
                        matchedText = line.text.substring(origLo, origHi),
                    )
                    // The limit counts matches across all pages and lines together, not per line.
                    if (out.size >= limit) return out
                    from = hit + needle.length
                }
            }
        }
        return out
    }

    // ─── Selection bridge ───────────────────────────────────────────────────────────────────

    fun highlight(strokeRects: List<OcrRect>, pageIndex: Int): OcrHighlight? {
        val boxPage = page(pageIndex) ?: return null
        // Character ranges are collected per line and unioned BEFORE the text is sliced, so each
        // line yields one contiguous range and one rect.
        val rangeByLine = sortedMapOf<Int, IntRange>()
        for (stroke in strokeRects) {
            if (stroke.width <= 0 || stroke.height <= 0) continue
            for ((lineIndex, line) in boxPage.lines.withIndex()) {
                // Clearly off-band lines never earn a character-level test.
                val overlap = if (line.vertical) {
                    min(stroke.maxX, line.maxX) - max(stroke.minX, line.minX)
                } else {
                    min(stroke.maxY, line.maxY) - max(stroke.minY, line.minY)
                }
                val lineExtent = if (line.vertical) line.width else line.height
                val strokeExtent = if (line.vertical) stroke.width else stroke.height
                if (overlap <= 0 || lineExtent <= 0) continue
                // A stroke must cover at least half of the thinner of line and stroke across the
                // reading direction. For example, a 20-high line and a 12-high stroke need 6 of
                // overlap.
                if (overlap < min(lineExtent, strokeExtent) * 0.5) continue
                val range = if (line.vertical) {
                    line.characterRangeCoveringSpan(stroke.minY, stroke.maxY)
                } else {
                    line.characterRangeCoveringSpan(stroke.minX, stroke.maxX)
                } ?: continue
                // Several strokes on one line widen a single range from the lowest to the highest
                // character they touch. Any characters between them are included.
                rangeByLine[lineIndex] =
                    rangeByLine[lineIndex]?.let { min(it.first, range.first)..max(it.last, range.last) } ?: range
            }
        }
        if (rangeByLine.isEmpty()) return null

        val rects = mutableListOf<OcrRect>()
        val parts = mutableListOf<String>()
        // rangeByLine is a sorted map, so lines are joined in line-index order whatever order the
        // strokes came in.
        for ((lineIndex, charRange) in rangeByLine) {
            val line = boxPage.lines[lineIndex]
            // charRange is inclusive, while rectForCharacters takes an exclusive end, hence the +
            // 1.
            val rect = line.rectForCharacters(charRange.first, charRange.last + 1)
            // Rects of half a pixel or less are dropped together with their text, so the
            // highlight's text and rects stay paired line by line.
            if (rect.width <= 0.5 || rect.height <= 0.5) continue
            rects += rect
            parts += line.text.substring(charRange)
        }
        if (rects.isEmpty()) return null
        val text = joinLines(parts).takeIf { it.isNotEmpty() } ?: return null
        return OcrHighlight(rects, text)
    }

    companion object {
        const val SCHEMA_VERSION = 1

        /**
         * Join highlighted lines into an annotation's text: each part trimmed, blank parts
         * dropped, and parts separated by a space except between two CJK characters.
         */
        fun joinLines(parts: List<String>): String = buildString {
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) continue
                if (isEmpty()) append(trimmed)
                else if (isCJK(codePointBefore(length)) && isCJK(trimmed.codePointAt(0))) append(trimmed)
                else append(' ').append(trimmed)
            }
        }

        /** CJK needs no space between wrapped lines. */
        fun isCJK(codePoint: Int): Boolean = when (codePoint) {
            in 0x3000..0x303F, // CJK punctuation
            in 0x3040..0x309F, // hiragana
            in 0x30A0..0x30FF, // katakana
            in 0x3400..0x4DBF, // CJK extension A
            in 0x4E00..0x9FFF, // CJK unified
            in 0xAC00..0xD7AF, // hangul
            in 0xF900..0xFAFF, // CJK compatibility
            in 0xFF00..0xFFEF, // fullwidth forms
            -> true
            else -> false
        }
    }
}
