package com.bradania.mendeley.similar

import com.bradania.mendeley.translation.TranslationModelDownload

/** The multilingual model as the onboarding step sees it: whether it can be
 *  installed, whether it is installed, its download, and the progress of a
 *  re-index. Live platform queries — call from a background dispatcher
 *  ([measure] is the safe wrapper). */
interface MultilingualOffer {
    /**
     * Queries the platform live, so it can block. Do not call it on the main thread.
     */
    fun available(): Boolean
    fun installed(): Boolean
    val download: TranslationModelDownload
    /**
     * Gives (done, of) while a re-index runs, or null when none is running.
     */
    fun rebuilding(): Pair<Int, Int>?

    /** Everything the onboarding step reads, measured together: [offer] — available
     *  but not installed — and [rebuilding] — the (done, of) progress of a re-index,
     *  only when the model is available and installed. */
    data class Measured(val offer: Boolean, val rebuilding: Pair<Int, Int>?)
}
