/*
 * Lists the WebDAV server kinds an address can be sorted into, each with a fixed lowercase key for
 * logs.
 */
package com.bradania.mendeley.webdav

/**
 * Which known provider, or which kind of local server, a WebDAV address points at. [wire] is
 * the stable key used in logs.
 */
enum class ServerKind(val wire: String) {
    INFINICLOUD("infinicloud"),
    JIANGUOYUN("jianguoyun"),
    KOOFR("koofr"),
    FOURSHARED("4shared"),
    NEXTCLOUD("nextcloud"),
    PRIVATE_LAN("private_lan"),
    OTHER("other"),
}
