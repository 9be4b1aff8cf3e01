/*
 * Builds a highlighter stroke from raw points by keeping the tip centerline from
 * HighlightPenTrace.tip and an ink box padded by half the marker width. searchRect instead pads
 * the tip bounds by a fixed 24.
 */
package com.bradania.zotero.reader

import com.bradania.mendeley.reader.PageBox

/**
 * 荧光笔描边：笔尖中心线点序列（x, y 交替）+ 墨迹外接框。
 */
class HighlightPenStroke(val tip: FloatArray, val ink: PageBox?) {
    /** 笔尖点的外接框向外扩 24；不足一个点时为 null。 */
    val searchRect: PageBox?
        get() {
            // Fewer than two floats means no complete point. An odd trailing float is ignored by
            // the size / 2 loop.
            if (tip.size < 2) return null
            var l = Float.MAX_VALUE;
            var t = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float, so the max side must start at
            // -Float.MAX_VALUE.
            var r = -Float.MAX_VALUE;
            var b = -Float.MAX_VALUE
            for (i in 0 until tip.size / 2) {
                l = minOf(l, tip[i * 2])
                r = maxOf(r, tip[i * 2])
                t = minOf(t, tip[i * 2 + 1])
                b = maxOf(b, tip[i * 2 + 1])
            }
            val e = 24f
            // A single point (100, 50) gives (76, 26, 124, 74).
            return PageBox(l - e, t - e, r + e, b + e)
        }

    companion object {
        /**
         * 由原始点序列取笔尖，外接框按线宽的一半外扩；笔尖为空时返回 null。
         */
        fun of(points: FloatArray, markerWidthPt: Float = 20f): HighlightPenStroke? {
            val out = HighlightPenTrace.tip(points)
            if (out.isEmpty()) return null
            var l = Float.MAX_VALUE;
            var t = Float.MAX_VALUE;
            var r = -Float.MAX_VALUE;
            var b = -Float.MAX_VALUE
            for (i in 0 until out.size / 2) {
                l = minOf(l, out[i * 2])
                r = maxOf(r, out[i * 2])
                t = minOf(t, out[i * 2 + 1])
                b = maxOf(b, out[i * 2 + 1])
            }
            // With the default width 20 the pad is 10, so the point (100, 50) gives the box (90,
            // 40, 110, 60).
            val w = markerWidthPt / 2
            return HighlightPenStroke(out, PageBox(l - w, t - w, r + w, b + w))
        }
    }
}
