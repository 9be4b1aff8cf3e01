package android.graphics

/** A mutable float rectangle, left/top/right/bottom, in the Android shape the reader code uses. */
class RectF(@JvmField var left: Float, @JvmField var top: Float, @JvmField var right: Float, @JvmField var bottom: Float) {
    constructor() : this(0f, 0f, 0f, 0f)
    constructor(r: RectF) : this(r.left, r.top, r.right, r.bottom)

    fun width(): Float = right - left
    fun height(): Float = bottom - top
    fun centerX(): Float = (left + right) * 0.5f
    fun centerY(): Float = (top + bottom) * 0.5f
    fun isEmpty(): Boolean = left >= right || top >= bottom

    fun set(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left; this.top = top; this.right = right; this.bottom = bottom
    }
    fun set(src: RectF) = set(src.left, src.top, src.right, src.bottom)
    fun setEmpty() = set(0f, 0f, 0f, 0f)

    fun offset(dx: Float, dy: Float) { left += dx; top += dy; right += dx; bottom += dy }
    fun inset(dx: Float, dy: Float) { left += dx; top += dy; right -= dx; bottom -= dy }
    fun sort() {
        if (left > right) { val t = left; left = right; right = t }
        if (top > bottom) { val t = top; top = bottom; bottom = t }
    }

    fun contains(x: Float, y: Float): Boolean = left < right && top < bottom && x >= left && x < right && y >= top && y < bottom
    fun contains(r: RectF): Boolean =
        left < right && top < bottom && left <= r.left && top <= r.top && right >= r.right && bottom >= r.bottom

    fun intersects(left: Float, top: Float, right: Float, bottom: Float): Boolean =
        this.left < right && left < this.right && this.top < bottom && top < this.bottom

    /** Sets this to the overlap with [r] when they overlap, and says whether they did. */
    fun intersect(r: RectF): Boolean {
        if (!intersects(r.left, r.top, r.right, r.bottom)) return false
        set(maxOf(left, r.left), maxOf(top, r.top), minOf(right, r.right), minOf(bottom, r.bottom))
        return true
    }

    fun union(r: RectF) = union(r.left, r.top, r.right, r.bottom)
    fun union(left: Float, top: Float, right: Float, bottom: Float) {
        if (left >= right || top >= bottom) return
        if (this.left < this.right && this.top < this.bottom) {
            this.left = minOf(this.left, left); this.top = minOf(this.top, top)
            this.right = maxOf(this.right, right); this.bottom = maxOf(this.bottom, bottom)
        } else set(left, top, right, bottom)
    }
    fun union(x: Float, y: Float) {
        left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
    }

    override fun equals(other: Any?): Boolean =
        other is RectF && left == other.left && top == other.top && right == other.right && bottom == other.bottom
    override fun hashCode(): Int = listOf(left, top, right, bottom).hashCode()
    override fun toString(): String = "RectF($left, $top, $right, $bottom)"

    companion object {
        @JvmStatic fun intersects(a: RectF, b: RectF): Boolean = a.intersects(b.left, b.top, b.right, b.bottom)
    }
}
