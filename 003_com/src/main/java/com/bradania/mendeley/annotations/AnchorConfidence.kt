package com.bradania.mendeley.annotations

/** How an anchor was resolved against the document. */
enum class AnchorConfidence {
    /**
     * Entries are listed from most to least specific match.
     */
    EXACT_BLOCK,
    FINGERPRINT,
    QUOTE_IN_SECTION,
    QUOTE_IN_DOCUMENT,
}
