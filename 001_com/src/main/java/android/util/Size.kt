package android.util

/** An integer width and height. */
data class Size(val width: Int, val height: Int)
