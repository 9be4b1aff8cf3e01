package com.bradania.mendeley.webdav

/** Which known provider, or which kind of local server, a WebDAV address points at. */
enum class ServerKind {
    INFINICLOUD,
    JIANGUOYUN,
    KOOFR,
    FOURSHARED,
    NEXTCLOUD,
    PRIVATE_LAN,
    OTHER,
}
