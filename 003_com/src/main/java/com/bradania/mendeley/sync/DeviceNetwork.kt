package com.bradania.mendeley.sync

/**
 * Deterministic "are we offline?" check. [offline] can be replaced to supply the answer.
 */
object DeviceNetwork {
    /**
     * The default reports online; assign a new lambda to change the answer, and the volatile write
     * is seen by other threads.
     */
    @Volatile var offline: () -> Boolean = { false }

    val isOffline: Boolean
        get() = try {
            offline()
        } catch (_: Throwable) {
            false // If the check itself fails, fail open rather than wedging the app offline.
        }
}
