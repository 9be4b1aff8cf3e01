/*
 * Holds a WebDAV username and password, and shows the password in its string form only as none or
 * a placeholder.
 */
package com.bradania.mendeley.webdav

/**
 * A WebDAV login. [toString] never prints the password, so credentials can be logged.
 */
class WebDavCredentials(val username: String, val password: String) {
    override fun toString(): String =
        "WebDavCredentials($username, password=${if (password.isEmpty()) "none" else "<password>"})"
}
