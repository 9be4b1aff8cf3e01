package com.bradania.mendeley.library

/**
 * What started a catalog sync.
 */
internal enum class CatalogSyncTrigger {
    /** A button the reader pressed. */
    USER,

    /** The catch-up at launch. */
    LAUNCH,

    /** An automatic round. */
    AUTOMATIC,
}
