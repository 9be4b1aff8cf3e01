package com.bradania.zotero.zotero

/** The service refused the request outright (HTTP 403). */
class ZoteroForbiddenException(message: String) : ZoteroApiException(403, message)
