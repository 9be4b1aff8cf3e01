package com.bradania.zotero.zotero

/**
 * A `503` response; [retryAfterSeconds] holds the server's requested delay
 * when it sent one.
 */
class ZoteroServiceUnavailableException(message: String, val retryAfterSeconds: Double?) :
    ZoteroApiException(503, message)
