package com.bradania.mendeley.translation

/** Version numbers of the translation pipeline. */
object TranslationPipeline {

    /** Version of the translation pipeline. */
    const val VERSION = 6

    /** Version of the client's unit detection. */
    const val UNITS_VERSION = 3
}
