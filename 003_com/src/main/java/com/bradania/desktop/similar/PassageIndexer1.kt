package com.bradania.desktop.similar

import com.bradania.desktop.library.UserActivity

/**
 * Suspends until the user pauses activity.
 */
internal suspend fun awaitUserPause() {
    // Callers resume only once UserActivity reports a pause, so indexing yields to active use.
    UserActivity.awaitPause()
}
