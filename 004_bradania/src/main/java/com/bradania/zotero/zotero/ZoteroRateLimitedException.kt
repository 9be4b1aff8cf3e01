package com.bradania.zotero.zotero

/** HTTP 429, carrying the backoff delay Zotero asked for (`Retry-After`, seconds). */
class ZoteroRateLimitedException(message: String, val retryAfterSeconds: Double?) :
    ZoteroApiException(429, message)
