package com.bradania.mendeley.translation

/**
 * Which model *made* an exported paragraph, as opposed to which model was
 * just *asked* to translate it. Each paragraph carries one of these: the
 * maker, and only the maker.
 *
 * The [OwnKey.stamp] is a fingerprint, so different own-key connections
 * show as distinct entries without carrying the key itself.
 */
sealed interface TranslationExportMaker {
    /** An on-device model made this translation. */
    data class ThisDevice(val model: String) : TranslationExportMaker

    /** The system translation layer made this translation. */
    data object System : TranslationExportMaker

    /** The user's own connection; [stamp] is a fingerprint of it. */
    data class OwnKey(val stamp: String) : TranslationExportMaker

    /** The translation was made somewhere else, by [model]. */
    data class Elsewhere(val model: String) : TranslationExportMaker

    /** Sort order key (display labels live in the app). */
    val order: String
        get() = when (this) {
            is ThisDevice -> "thisDevice($model)"
            // The system row's key is the bare model id, so it sorts apart from the prefixed keys
            // of the other makers.
            System -> SYSTEM_MODEL_ID
            is OwnKey -> "ownKey($stamp)"
            is Elsewhere -> "elsewhere($model)"
        }

    companion object {
        /** The file model id of [System] rows. */
        const val SYSTEM_MODEL_ID = "system"

        /**
         * The maker of a stored entry.
         *
         * [originModel] wins whenever present: an `ownkey:` prefix makes it
         * an [OwnKey], anything else is [Elsewhere]. Without it the file's
         * model id decides between [System] and [ThisDevice].
         */
        fun of(fileModelId: String, originModel: String?): TranslationExportMaker {
            // A recorded origin outranks the file the entry was read from, so a paragraph saved
            // under this device's model but made elsewhere still names its real maker.
            originModel?.let {
                return if (it.startsWith("ownkey:")) {
                    // Only the prefix is removed; the rest of the origin string becomes the stamp
                    // as it is.
                    OwnKey(it.removePrefix("ownkey:"))
                } else {
                    Elsewhere(it)
                }
            }
            // The system id is checked first, so a file stored under that id never becomes a
            // ThisDevice maker.
            return if (fileModelId == SYSTEM_MODEL_ID) System else ThisDevice(fileModelId)
        }
    }
}
