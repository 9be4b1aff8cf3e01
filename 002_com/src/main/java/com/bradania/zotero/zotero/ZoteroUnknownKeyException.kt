package com.bradania.zotero.zotero

/**
 * The API key itself is refused: Zotero answered `/keys/current` with 401, 403 or 404.
 * It counts as an authentication failure (HTTP 401).
 */
class ZoteroUnknownKeyException(
    message: String,
) : ZoteroApiException(401, message)
