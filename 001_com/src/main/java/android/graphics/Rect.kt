package android.graphics

/** An integer rectangle, left/top/right/bottom. */
data class Rect(@JvmField var left: Int = 0, @JvmField var top: Int = 0, @JvmField var right: Int = 0, @JvmField var bottom: Int = 0)
