package com.bradania.mendeley.similar

/** Sentence-level retrieval of similar passages; delegates to the desktop
 *  implementation. */
object SimilarPassages {
    /**
     * Drops the stored passages for this profile only.
     */
    fun forget(profileId: String) = com.bradania.desktop.similar.SimilarPassages.forget(profileId)
}
