package com.bradania.zotero.translation

/**
 * Holds the system translation provider installed for the process, if any.
 */
object SystemTranslation {

    /** The model id used for the system engine's cached translations. */
    const val CACHE_MODEL_ID = "system"

    /**
     * Volatile so a provider installed on one thread is seen by readers on other threads.
     */
    @Volatile
    var provider: SystemTranslationProvider? = null
}
