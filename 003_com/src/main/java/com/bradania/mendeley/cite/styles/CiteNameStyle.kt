package com.bradania.mendeley.cite.styles

/** Per-style name formatting options. */
data class CiteNameStyle(
    val short: Boolean = false,
    val inverted: Inversion = Inversion.NONE, // inversion depth
    val initialize: String? = null,            // non-null → initialize given names with this
    val hyphenInitials: Boolean = true,        // keep "Sean-Paul" → "S.-P." vs "S.P."
    val sortSeparator: String = ", ",         // family/first separator when inverted or rendering "Last, M."
    val delimiter: String = ", ",              // between entries
    val and: String? = null,                   // connector before last author ("&", "and"); null = none
    val delimiterPrecedesLast: Precedes = Precedes.CONTEXTUAL,
    val etAlMin: Int? = null,                  // author count that triggers et al. truncation
    val etAlUseFirst: Int = 1,
    val etAlUseLast: Boolean = false,
    val etAl: String = "et al.",
    val etAlItalic: Boolean = false,
    val delimiterPrecedesEtAl: Precedes = Precedes.CONTEXTUAL,
    val uppercaseFamily: Boolean = false,      // ALL-CAPS family names
    val spacedInitials: Boolean = false,       // a space between initials even when [initialize] has none
    val initials: Boolean = true,              // false keeps given names whole even with [initialize]
) {
    /**
     * The inverted field's comment calls this the inversion depth, from none through the first
     * name to all names.
     */
    enum class Inversion { NONE, FIRST, ALL }
    /**
     * These three values are shared by delimiterPrecedesLast and delimiterPrecedesEtAl.
     */
    enum class Precedes { CONTEXTUAL, ALWAYS, NEVER }
}
