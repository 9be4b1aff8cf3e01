package com.bradania.zotero.zotero

/** The target does not exist (HTTP 404). */
class ZoteroNotFoundException(message: String) : ZoteroApiException(404, message)
