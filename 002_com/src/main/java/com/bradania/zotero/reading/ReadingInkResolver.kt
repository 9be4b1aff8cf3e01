/*
 * Turns stored ink strokes into screen-space strokes for the reader, and back again. resolve picks
 * a mapping from the stroke's stored space. Text-anchored strokes are decoded into row points
 * against the live text layout, pivoted on the anchoring character's origin, and shrunk by fitted
 * when they stray past the column. Other strokes are scaled from a normalized 0..1000 square into
 * the screen box. reanchoredToText3 chains resolve with ReadingTextRowSpace.anchor to rewrite a
 * stroke in the text3 space, and toInkPoints rejoins the result with its stored times and
 * pressures. segmentDistance and hits test an eraser circle against a resolved stroke's polyline.
 */
package com.bradania.zotero.reading

import androidx.compose.ui.geometry.Offset
import com.bradania.mendeley.ink.InkPoint
import com.bradania.zotero.ink.StoredStroke
import com.bradania.mendeley.reading.ReadingInkSpace
import com.bradania.mendeley.reading.ReadingTextAnchor
import com.bradania.mendeley.reading.ReadingTextRowSpace
import com.bradania.mendeley.reading.ResolvedStroke

/**
 * Holds no state: every result depends only on the arguments passed in and the constants below.
 */
internal object ReadingInkResolver {

    // Stylus widths are clamped to this range, in points.
    const val MIN_WIDTH_PT = 1.2f
    /**
     * Widths are clamped before they are multiplied by density, so for a plain stroke at density 2
     * a stored width of 10 draws at 12 px.
     */
    const val MAX_WIDTH_PT = 6.0f

    // Strokes may overhang the column by this much, but no further.
    const val COLUMN_OVERHANG_DP = 16f

    /**
     * [stroke], stored in [space], re-anchored in the live text-anchored space "text3" over the
     * text [geometry], as the (id, stored width, points) a bucket rewrite takes: resolved onto the
     * screen, then anchored to the text under it. Null when the geometry is not text or the
     * stroke cannot be placed or anchored.
     */
    fun reanchoredToText3(
        stroke: StoredStroke,
        space: String?,
        geometry: InkGeometry,
        density: Float,
    ): Triple<String, Double, List<InkPoint>>? {
        // Only text geometry has a layout and an em to anchor against, so page geometry gives null
        // before any resolving is tried.
        if (geometry !is InkGeometry.Text) return null
        // The resolved points are screen pixels, already fitted to the column.
        val resolved = resolve(stroke, space, geometry, density) ?: return null
        // anchor turns the screen points back into row points over the same layout, em and basis
        // that were used to decode them; it gives null when they cannot be tied to text.
        val anchored = ReadingTextRowSpace.anchor(resolved.points, geometry.layout, geometry.em, geometry.basis)
            ?: return null
        // The stroke keeps its id. Its width is re-encoded from the resolved pixel width at the
        // live em, which matches how resolve decodes text3 widths with pointWidth at the live em.
        return Triple(
            stroke.id,
            ReadingTextRowSpace.storedWidth(resolved.widthPx, geometry.em).toDouble(),
            toInkPoints(anchored, stroke.times, stroke.pressures),
        )
    }

    /** Resolve one stored stroke into the live screen frame. A stroke the
     *  current render space cannot place returns null and is not drawn. */
    fun resolve(
        stroke: StoredStroke,
        space: String?,
        geometry: InkGeometry,
        density: Float,
    ): ResolvedStroke? {
        // An unknown space is never drawn: any guessed mapping could land
        // marks on a different passage.
        if (ReadingInkSpace.isUnknownLabel(space)) return null
        // The branches are tried in order: text geometry with a text-anchored space, then a
        // text-anchored space without text geometry, then the normalized page space.
        return when {
            geometry is InkGeometry.Text && ReadingInkSpace.isTextAnchored(space) -> {
                // A text-anchored stroke needs at least two points, and the first one is the
                // anchor.
                if (stroke.points.size < 2) return null
                // text3 rows are stored at the live em; other text-anchored
                // spaces are stored at the base em.
                val anchored = space == "text3"
                // Row points must be decoded at the em they were stored with, or rows would land
                // at the wrong scale.
                val storageEm = if (anchored) geometry.em else geometry.baseEm
                // rowPoints decodes the stored points into screen offsets over the current layout;
                // it gives null when they no longer map onto it.
                val rowPoints = ReadingTextRowSpace.rowPoints(
                    stroke.points, geometry.layout, storageEm, geometry.basis,
                ) ?: return null
                // The first point encodes the anchoring character; its origin
                // in the current layout is the pivot for fitting.
                val origin = ReadingTextAnchor
                    .characterOrigin(
                        ReadingTextRowSpace.displayIndex(
                            ReadingTextAnchor.decode(stroke.points[0]).charIndex,
                            geometry.basis,
                        ),
                        geometry.layout,
                    ) ?: return null
                // Example for a non-text3 stroke: width 3 at base em 10 and live em 15 scales by
                // 1.5 to 4.5, is clamped to 1.8..9, then is multiplied by density. The base em is
                // floored at 1, so a zero base em cannot divide by zero.
                ResolvedStroke(
                    stroke.id,
                    fitted(
                        rowPoints, origin, geometry.width,
                        COLUMN_OVERHANG_DP * density,
                    ),
                    stroke.colorArgb,
                    // Widths scale with the current em so strokes grow with
                    // the text.
                    (
                        if (anchored)
                            ReadingTextRowSpace.pointWidth(stroke.width, geometry.em) / density
                        else stroke.width * (geometry.em / maxOf(geometry.baseEm, 1f))
                        ).coerceIn(MIN_WIDTH_PT * (geometry.em / maxOf(geometry.baseEm, 1f)), MAX_WIDTH_PT * (geometry.em / maxOf(geometry.baseEm, 1f))) * density,
                )
            }
            // A text-anchored stroke cannot be placed without text geometry.
            ReadingInkSpace.isTextAnchored(space) -> null
            else -> ResolvedStroke(
                stroke.id,
                stroke.points.map { p ->
                    // Stored points are normalized to a 0..1000 square: scale
                    // straight into this screen's pixel box.
                    Offset(p.x / 1000f * geometry.width, p.y / 1000f * geometry.height)
                },
                stroke.colorArgb,
                stroke.width.coerceIn(MIN_WIDTH_PT, MAX_WIDTH_PT) * density,
            )
        }
    }

    /**
     * Uniformly shrink marks that stray past the column plus [overhang]
     * toward [pivot]. Content inside bounds passes through untouched.
     */
    fun fitted(points: List<Offset>, pivot: Offset, width: Float, overhang: Float): List<Offset> {
        // An empty stroke or a column with no width gives nothing to fit against.
        if (points.isEmpty() || width <= 0f) return points
        // The pivot seeds the extent so it always counts as inside the range being measured.
        val reference = pivot
        var minX = reference.x
        var maxX = reference.x
        points.forEach { point ->
            minX = minOf(minX, point.x)
            maxX = maxOf(maxX, point.x)
        }
        // The allowed x range is the column from 0 to width, widened by the overhang on both
        // sides. Only x is measured; y is never bounded.
        val low = -overhang
        val high = width + overhang
        var factor = 1f
        // Each side only tightens the factor when points extend past the pivot on that side and
        // beyond the limit. Example: pivot x 100, minX -50, low -16 gives factor 116/150, about
        // 0.77.
        if (reference.x - minX > 0f && minX < low) {
            // This factor makes the farthest left point land exactly on low once it is scaled
            // toward the pivot.
            factor = minOf(factor, (reference.x - low) / (reference.x - minX))
        }
        if (maxX - reference.x > 0f && maxX > high) {
            // The right side works the same way. With pivot 100, width 300, overhang 16 and maxX
            // 416, high is 316 and the factor is 216/316, about 0.68. Taking the minimum of the
            // two sides lets one factor satisfy both limits.
            factor = minOf(factor, (high - reference.x) / (maxX - reference.x))
        }
        // A factor of 1 or more means nothing strays past the bounds; a factor of 0 or less means
        // the pivot itself lies outside them, so no shrink toward it can help and points pass
        // through unchanged.
        if (factor >= 1f || factor <= 0f) return points
        // Y is scaled by the same factor as x so the stroke keeps its shape.
        return points.map { point ->
            Offset(
                reference.x + (point.x - reference.x) * factor,
                reference.y + (point.y - reference.y) * factor,
            )
        }
    }

    /** Normalized 0..1000 stored coordinates of one screen point. */
    fun rowStored(point: Offset, geometry: InkGeometry): Offset = Offset(
        point.x / geometry.width * 1000f,
        point.y / geometry.height * 1000f,
    )

    /** Pairs each point with its time and clamped pressure; missing samples
     *  default to a time of 0 and a pressure of 0.5. */
    fun toInkPoints(
        points: List<Offset>,
        times: List<Float>,
        pressures: List<Float>,
    ): List<InkPoint> = points.mapIndexed { index, point ->
        InkPoint(
            x = point.x.toDouble(),
            y = point.y.toDouble(),
            t = times.getOrNull(index)?.toDouble() ?: 0.0,
            pressure = pressures.getOrNull(index)?.toDouble()?.coerceIn(0.0, 1.0) ?: 0.5,
        )
    }

    /**
     * Gives the distance from p to the nearest point of segment a–b. p is projected onto the line
     * and the parameter t is clamped to 0..1, so a point beyond an end measures to that end.
     * Example: a (0,0), b (10,0) and p (15,3) give t 1.5, clamped to 1, so the nearest point is
     * (10,0) and the distance is about 5.83.
     */
    fun segmentDistance(p: Offset, a: Offset, b: Offset): Float {
        val ab = b - a
        val len2 = ab.x * ab.x + ab.y * ab.y
        // A zero-length segment would divide by zero, so it is treated as the single point a.
        val t = if (len2 == 0f) {
            0f
        } else {
            (((p - a).x * ab.x + (p - a).y * ab.y) / len2).coerceIn(0f, 1f)
        }
        val nearest = Offset(a.x + ab.x * t, a.y + ab.y * t)
        return (p - nearest).getDistance()
    }

    /** True when the eraser radius intersects the drawn path. */
    fun hits(stroke: ResolvedStroke, point: Offset, radiusPx: Float): Boolean =
        stroke.points.zipWithNext().any { (a, b) -> segmentDistance(point, a, b) <= radiusPx } ||
            stroke.points.size == 1 && (stroke.points[0] - point).getDistance() <= radiusPx
}
