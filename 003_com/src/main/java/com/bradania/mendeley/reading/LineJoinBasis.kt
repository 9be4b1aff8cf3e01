/*
 * Translates UTF-16 offsets between a display text and a line-join text that is built from it by
 * replacing chosen display ranges with stored original strings. The factory walks the display text
 * once with a cursor. It appends copied runs and replacement strings to a builder and records
 * matching segments that stay ordered on both sides. lineJoin and display binary-search those
 * segments from either side and convert the offset inside the segment found, clamping within edits
 * and stepping back off low surrogates. Invalid line geometry makes the factory return null
 * instead of a partial basis.
 */
package com.bradania.mendeley.reading

/**
 * 线层文本 L 与展示文本 D 的 UTF-16 区间映射。
 *
 * 展示层与线层的差异统一建模为 [Edit]：D[at, at+length) 被线层原值 was 替换。
 * 映射由复制段与编辑段组成，两个方向的换算都基于同一组段。
 */
class LineJoinBasis private constructor(
    val displayText: String,
    val lineJoinText: String,
    val isIdentity: Boolean,
    private val segments: List<Segment>,
) {
    /** 可写 occurrence 几何。 */
    data class Line(
        val offset: Int,
        val length: Int,
        /** 行内插入的空格之行内偏移（D 中存在，线层无对应）。 */
        val insertedSpaces: List<Int> = emptyList(),
        /**
         * 此行与下一可写行之间区域在线层中的原值；null 表示该区域原样复制。
         * 最后一行必须为 null。
         */
        val legacyTail: String? = null,
        /** 行内差异：D[at, at+length) 的线层原值。 */
        val edits: List<Edit> = emptyList(),
    )

    data class Edit(val at: Int, val length: Int, val was: String)

    /**
     * Copy segments always have equal lengths on both sides. An edit segment has displayLength 0
     * when an empty-range Edit restores text, and lineJoinLength 0 when its original is empty, as
     * with inserted spaces.
     */
    private data class Segment(
        val displayStart: Int,
        val displayLength: Int,
        val lineJoinStart: Int,
        val lineJoinLength: Int,
        val isCopy: Boolean,
    )

    /**
     * Puts Edits and inserted spaces into one sortable list; an inserted space becomes a one-unit
     * edit whose original is empty.
     */
    private class Operation(val at: Int, val length: Int, val legacy: String, val isSpace: Boolean)

    val lineJoinUnitCount: Int get() = lineJoinText.length
    val displayUnitCount: Int get() = displayText.length

    /**
     * isIdentity is left out because it follows from comparing the two texts.
     */
    override fun equals(other: Any?): Boolean =
        other is LineJoinBasis && displayText == other.displayText &&
            lineJoinText == other.lineJoinText && segments == other.segments

    override fun hashCode(): Int = (displayText.hashCode() * 31 + lineJoinText.hashCode()) * 31 + segments.hashCode()

    override fun toString(): String = "LineJoinBasis(${segments.size} segments, identity=$isIdentity)"

    /** D → L（偏移不劈开代理对）；编辑区内的偏移截断到编辑段末位。越界 null。 */
    fun lineJoin(fromDisplay: Int): Int? {
        // Example: display "a b" with an inserted space at 1 gives copy(0,1→0,1), edit(1,1→1,0),
        // copy(2,1→1,1). So lineJoin(1) and lineJoin(2) both yield 1.
        val offset = snapped(fromDisplay, displayText) ?: return null
        val segment = segment(offset, byDisplay = true) ?: return null
        val inner = offset - segment.displayStart
        val lineJoinOffset = when {
            segment.isCopy -> segment.lineJoinStart + inner
            // The line-join side of this edit has zero length, so the offset points at the unit
            // that follows it. At the very end of the text there is no such unit.
            segment.lineJoinLength == 0 -> {
                // 纯插入段：映射到线层中紧随其后的位置。
                if (segment.lineJoinStart >= lineJoinText.length) return null
                segment.lineJoinStart
            }
            else -> segment.lineJoinStart + inner.coerceAtMost(segment.lineJoinLength - 1)
        }
        return snapped(lineJoinOffset, lineJoinText)
    }

    /** L → D。越界 null。 */
    fun display(fromLineJoin: Int): Int? {
        val offset = snapped(fromLineJoin, lineJoinText) ?: return null
        val segment = segment(offset, byDisplay = false) ?: return null
        val inner = offset - segment.lineJoinStart
        val displayOffset = when {
            segment.isCopy -> segment.displayStart + inner
            // A range that exists only in the line-join text maps to where the display text
            // resumes.
            segment.displayLength == 0 -> {
                // 纯删除段：映射到展示层中紧随其后的位置，位于末尾时退到最后一个字符。
                if (segment.displayStart >= displayText.length) {
                    if (displayText.isEmpty()) return null
                    return snapped(displayText.length - 1, displayText)
                }
                segment.displayStart
            }
            else -> segment.displayStart + inner.coerceAtMost(segment.displayLength - 1)
        }
        return snapped(displayOffset, displayText)
    }

    /** 展示偏移是否落在编辑段内。 */
    fun isInsideEdit(display: Int): Boolean = segment(display, byDisplay = true)?.isCopy == false

    /**
     * Upper-bound search for the last segment whose start on the chosen side is at or before
     * offset. When a zero-length segment shares its start with the segment after it, the later
     * segment is found.
     */
    private fun segment(offset: Int, byDisplay: Boolean): Segment? {
        var low = 0
        var high = segments.size
        while (low < high) {
            val mid = (low + high) ushr 1
            val start = if (byDisplay) segments[mid].displayStart else segments[mid].lineJoinStart
            if (start <= offset) low = mid + 1 else high = mid
        }
        if (low == 0) return null
        val segment = segments[low - 1]
        val start = if (byDisplay) segment.displayStart else segment.lineJoinStart
        val length = if (byDisplay) segment.displayLength else segment.lineJoinLength
        // Rejects a hit whose side has zero length, as well as any offset past the end of the last
        // segment.
        return segment.takeIf { length > 0 && offset < start + length }
    }

    companion object {
        /** 线层与展示层逐字相等的基座。 */
        fun identity(text: String): LineJoinBasis = LineJoinBasis(
            displayText = text,
            lineJoinText = text,
            isIdentity = true,
            segments = if (text.isEmpty()) emptyList() else listOf(Segment(0, text.length, 0, text.length, true)),
        )

        /**
         * 由 [displayText] 与可写行几何构造基座。校验行序/不重叠/落点/代理对/空格/尾部一致，
         * 任一不成立返回 null。
         */
        fun of(displayText: String, lines: List<Line>): LineJoinBasis? {
            val map = StringBuilder(displayText.length + 2 * lines.size)
            val segments = ArrayList<Segment>()
            var cursor = 0

            // True when offset falls between a high surrogate and the low surrogate after it.
            fun cutsPair(text: String, offset: Int): Boolean =
                offset in 1..text.lastIndex && text[offset].isLowSurrogate() && text[offset - 1].isHighSurrogate()

            // Copies display[cursor, to) verbatim. If the previous segment is a copy that ends
            // exactly here, it grows that segment instead of adding a new one.
            fun copy(to: Int) {
                if (to <= cursor) return
                val last = segments.lastOrNull()
                // 与前一复制段首尾相接时延长它，而不是新增一段。
                if (last != null && last.isCopy &&
                    last.displayStart + last.displayLength == cursor &&
                    last.lineJoinStart + last.lineJoinLength == map.length
                ) {
                    segments[segments.lastIndex] = last.copy(
                        displayLength = last.displayLength + to - cursor,
                        lineJoinLength = last.lineJoinLength + to - cursor,
                    )
                } else {
                    segments += Segment(cursor, to - cursor, map.length, to - cursor, isCopy = true)
                }
                map.append(displayText, cursor, to)
                cursor = to
            }

            // Records display[from, to) as replaced by was and moves the cursor to the end of the
            // range without copying it.
            fun edit(from: Int, to: Int, was: String) {
                segments += Segment(from, to - from, map.length, was.length, isCopy = false)
                map.append(was)
                cursor = to
            }

            // 上一行声明了 legacyTail 时，两行之间的区域作为编辑段写入该原值；否则原样复制。
            var pendingTail: String? = null
            // Only after a line has been processed can a pending tail apply, so no tail edit is
            // made before the first line.
            var hasPending = false
            for (line in lines) {
                val rangeEnd = line.offset + line.length
                // Because cursor has already passed the previous line, this check forces lines to
                // be ascending and non-overlapping.
                if (line.offset < cursor || line.length < 0 || rangeEnd > displayText.length ||
                    cutsPair(displayText, line.offset) || cutsPair(displayText, rangeEnd)
                ) {
                    return null
                }
                val tail = pendingTail
                if (hasPending && tail != null) {
                    // The whole gap between the previous line's end and this line's start becomes
                    // a single edit.
                    edit(cursor, line.offset, tail)
                } else {
                    copy(line.offset)
                }
                (line.edits.map { Operation(it.at, it.length, it.was, false) } +
                    line.insertedSpaces.map { Operation(it, 1, "", true) })
                    .sortedWith(compareBy<Operation>({ it.at }, { it.length }))
                    .fold(0) { lineCursor, operation ->
                        val operationEnd = operation.at + operation.length
                        val absolute = line.offset + operation.at
                        // Operations are sorted by position and then by length. Example: a
                        // zero-length edit at 3 comes before a space at 3; the edit returns 3 as
                        // the line cursor, and the space at 3 still passes.
                        if (operation.at < lineCursor || operation.length < 0 || operationEnd > line.length ||
                            cutsPair(displayText, absolute) || cutsPair(displayText, absolute + operation.length)
                        ) {
                            return null
                        }
                        // 插入空格处的展示字符必须是空格。
                        if (operation.isSpace && displayText[absolute] != ' ') return null
                        // Copies the untouched text before the operation, then writes its
                        // original.
                        copy(absolute)
                        edit(absolute, absolute + operation.length, operation.legacy)
                        operationEnd
                    }
                // Copies the rest of the line after its last operation.
                copy(rangeEnd)
                pendingTail = line.legacyTail
                hasPending = true
            }
            // No line follows the last one, so a non-null legacyTail on it is rejected.
            if (hasPending && pendingTail != null) return null
            copy(displayText.length)

            val built = map.toString()
            // isIdentity can also be true when the edits restore exactly the text they replace.
            return LineJoinBasis(displayText, built, built == displayText, segments)
        }

        /** 越界返回 null；落在代理对低位时向左退一。 */
        private fun snapped(offset: Int, text: String): Int? {
            // The text length itself is outside indices, so end-of-text offsets give null.
            if (offset !in text.indices) return null
            if (offset > 0 && text[offset].isLowSurrogate() && text[offset - 1].isHighSurrogate()) return offset - 1
            return offset
        }
    }
}
