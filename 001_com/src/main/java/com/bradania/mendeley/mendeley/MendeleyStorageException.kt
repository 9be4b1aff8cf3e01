package com.bradania.mendeley.mendeley

/**
 * A failed download from the file storage CDN, carrying the HTTP
 * status [code].
 */
class MendeleyStorageException(code: Int) :
    MendeleyApiException(code, "cdn download failed")
