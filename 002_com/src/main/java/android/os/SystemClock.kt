package android.os

/** Desktop stand-in for Android's SystemClock: a monotonic clock in milliseconds. */
object SystemClock {
    /** Milliseconds of a monotonic clock (not wall time). */
    @JvmStatic
    fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000L
}
