/*
 * Holds one WebDAV entry: its URL, folder flag and optional size, modified time and tag.
 */
package com.bradania.mendeley.webdav

import okhttp3.HttpUrl

class WebDavItem(
    val name: String,
    val url: HttpUrl,
    val isFolder: Boolean,
    val size: Long? = null,
    val modified: Long? = null,
    val etag: String? = null,
) {
    /**
     * Read from the URL on each access, so it stays percent-encoded.
     */
    val path: String get() = url.encodedPath
    override fun toString() = "WebDavItem(folder=$isFolder)"
}
