package com.bradania.zotero.zotero

/**
 * A classified refusal category for a Zotero API response.
 */
enum class ZoteroRefusal {
    /** Credentials rejected or missing. */
    AUTH,

    /** The account lacks the needed permission. */
    FORBIDDEN,

    /** The upload exceeds the account's storage quota. */
    QUOTA,
}
