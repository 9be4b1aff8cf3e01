package com.bradania.zotero.zotero

/**
 * HTTP 412: a write lost an optimistic-concurrency race. Distinct from generic
 * API errors so callers can tell it apart.
 */
class ZoteroConflictException(
    message: String,
    /** The server's current version, when known. */
    val currentVersion: Int? = null
) : ZoteroApiException(412, message)
