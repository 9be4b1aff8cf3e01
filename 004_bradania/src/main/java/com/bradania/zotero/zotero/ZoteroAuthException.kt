package com.bradania.zotero.zotero

/**
 * An authentication failure (HTTP 401 unless given otherwise). [signedOut]
 * tells whether the failure signed the account out.
 */
class ZoteroAuthException(
    code: Int = 401,
    message: String,
    val signedOut: Boolean = false,
) : ZoteroApiException(code, message)
