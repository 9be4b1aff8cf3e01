package com.bradania.desktop.similar

import com.bradania.mendeley.similar.MultilingualOffer
import com.bradania.mendeley.similar.fetchThenIndex

/** Fetches the offered model and then indexes, with the busy flag cleared in a finally. */
internal suspend fun SimilarPanel.fetchModel(m: MultilingualOffer) {
    try {
        m.fetchThenIndex {
            offer = false
            // Waits for indexing to finish before the fetch counts as done; a null job means
            // nothing to wait for.
            indexNow()?.join()
        }
    } finally {
        // Runs even if the fetch or indexing throws or is cancelled, so the panel never stays
        // marked as fetching.
        fetching = false
    }
}
