/*
 * Packs a character index, a horizontal offset in em and a vertical offset in lines into one
 * Offset, and maps points to character boundaries of a ReadingTextLayout. The index occupies whole
 * multiples of INDEX_SCALE on x, and the encoded dx, which always stays between 1 and 2999, is
 * added on top. This lets decode split the two by flooring, while y carries the line offset.
 * nearestCharacter turns a point into an index and origin, and characterOrigin does the reverse.
 */
package com.bradania.mendeley.reading

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.floor

/**
 * Encodes positions within laid-out text as [Offset] values and hit-tests
 * points against a [ReadingTextLayout].
 */
object ReadingTextAnchor {
    const val INDEX_SCALE = 3_000f
    const val DX_CENTER = 1_500f
    const val DX_FINE_LIMIT_EM = 2f
    const val DX_COARSE_LIMIT_EM = 131.9f
    const val LINE_COST_EM = 3f

    // Scale applied to the vertical offset, which is measured in lines.
    const val DY_SCALE = 1_000f
    const val RELATIVE_SCALE = 100f

    fun encodeRelative(em: Offset): Offset {
        val scale = RELATIVE_SCALE
        val x = em.x * scale
        val y = em.y * scale
        return Offset(x, y)
    }

    fun decodeRelative(stored: Offset): Offset {
        val scale = RELATIVE_SCALE
        return Offset(stored.x / scale, stored.y / scale)
    }

    // Piecewise-linear: 100 units per em up to the fine limit, then 10 units
    // per em, capped one unit below the center (about 131.9 em).
    fun encodeDx(dxEm: Float): Float {
        val magnitude = abs(dxEm)
        val encoded = when {
            magnitude <= DX_FINE_LIMIT_EM -> magnitude * 100f
            else -> minOf(
                DX_CENTER - 1f,
                DX_FINE_LIMIT_EM * 100f + (magnitude - DX_FINE_LIMIT_EM) * 10f,
            )
        }
        // Negative offsets fall below the center; for example, dxEm -3 gives 200 + 10 = 210, so
        // the result is 1290.
        return DX_CENTER + if (dxEm < 0f) -encoded else encoded
    }

    fun decodeDx(encoded: Float): Float {
        val centered = encoded - DX_CENTER
        val magnitude = abs(centered)
        val em = when {
            // Inverts encodeDx: 1290 centers to -210, past the 200 fine range, giving 2 + 10/10 =
            // 3 em, negated to -3. Capped values decode to 131.9 em.
            magnitude <= DX_FINE_LIMIT_EM * 100f -> magnitude / 100f
            else -> DX_FINE_LIMIT_EM + (magnitude - DX_FINE_LIMIT_EM * 100f) / 10f
        }
        return if (centered < 0f) -em else em
    }

    /**
     * For example, index 4, 0.5 em and 1 line give x = 12000 + 1550 = 13550 and y = 1000.
     */
    fun encode(charIndex: Int, dxEm: Float, dyLines: Float): Offset =
        Offset(charIndex * INDEX_SCALE + encodeDx(dxEm), dyLines * DY_SCALE)

    class Decoded(val charIndex: Int, val dxEm: Float, val dyLines: Float)

    fun decode(stored: Offset): Decoded {
        // Flooring recovers the index because the dx part never reaches a full INDEX_SCALE. A
        // negative index is clamped to 0, but dx is still read from the true remainder.
        val integerIndex = floor(stored.x / INDEX_SCALE).toInt()
        val dx = decodeDx(stored.x - integerIndex * INDEX_SCALE)
        return Decoded(
            charIndex = maxOf(integerIndex, 0),
            dxEm = dx,
            dyLines = stored.y / DY_SCALE,
        )
    }

    class Anchor(val charIndex: Int, val origin: Offset)

    /**
     * Returns the character boundary closest to [point], counting vertical
     * distance outside a line as [LINE_COST_EM] em per line height.
     */
    fun nearestCharacter(point: Offset, layout: ReadingTextLayout): Anchor? {
        /**
         * Guards the division by em below and gives null when nothing can be hit.
         */
        if (layout.lines.isEmpty() || layout.em <= 0f) return null
        var bestScore = Float.MAX_VALUE
        var best: Anchor? = null
        for (line in layout.lines) {
            // At least 1 so a zero-height line still gives a finite normalized distance.
            val lineHeight = maxOf(line.height, 1f)
            val normalizedVerticalDistance = (point.y - line.top) / lineHeight
            // Zero inside the line's band, otherwise how many line heights the point lies above
            // the top or below the bottom.
            val verticalDistance =
                if (normalizedVerticalDistance < 0f) -normalizedVerticalDistance
                else maxOf(normalizedVerticalDistance - 1f, 0f)
            // Closest boundary on this line, not counting the line end.
            val characters = maxOf(line.charX.size - 1, 1)
            // A line with no characters still offers its single boundary, since the count is at
            // least 1.
            var index = 0
            var bestDistance = Float.MAX_VALUE
            for (character in 0 until characters) {
                val distance = abs(line.charX[character] - point.x)
                if (distance < bestDistance) {
                    bestDistance = distance
                    index = character
                }
            }
            val horizontal = (point.x - line.charX[index]) / layout.em
            // A point 0.5 em from a boundary and one line below scores 0.5 + 3 = 3.5. Strict
            // comparison keeps the earlier line on ties.
            val score = abs(horizontal) + verticalDistance * LINE_COST_EM
            if (score < bestScore) {
                bestScore = score
                best = Anchor(line.start + index, Offset(line.charX[index], line.top))
            }
        }
        return best
    }

    fun characterOrigin(charIndex: Int, layout: ReadingTextLayout): Offset? {
        if (layout.lines.isEmpty()) return null
        val hit = layout.lines.firstOrNull {
            charIndex >= it.start && charIndex < it.start + it.length
        }
        // An index outside every line falls back to the last character of the last line.
        val line = hit ?: layout.lines.last()
        val local = if (hit != null) charIndex - hit.start else maxOf(line.length - 1, 0)
        // Clamps into charX, so an empty line yields its only boundary.
        return Offset(line.charX[minOf(local, maxOf(line.charX.size - 1, 0))], line.top)
    }
}
