package com.bradania.mendeley.cite.styles

/**
 * One formatted entry of a reference list and the citation text that stands
 * for it, together with where the reference came from.
 */
data class FormattedReference(
    val entry: StyledText,
    val citation: StyledText,
    val origin: Origin
) {
    /** Which source the reference came from. */
    enum class Origin {
        /**
         * A reference taken from the library.
         */
        LIBRARY,
        /**
         * A reference taken from the device.
         */
        DEVICE
    }
}
