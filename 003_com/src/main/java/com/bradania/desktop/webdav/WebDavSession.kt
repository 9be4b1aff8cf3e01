/*
 * Builds one WebDAV session's parts from a server and its settings: a client using the settings'
 * credentials, a browser and fetcher sharing it, and an opener passing fetched files through the
 * gate.
 */
package com.bradania.desktop.webdav

import com.bradania.mendeley.webdav.LocalImportGate
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavBrowser
import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.mendeley.webdav.WebDavFetcher
import com.bradania.mendeley.webdav.WebDavOpen
import com.bradania.mendeley.webdav.WebDavSettings
import java.io.File

/**
 * Everything one browsing + downloading session needs, wired once.
 */
class WebDavSession(
    val server: ServerUrl,
    val settings: WebDavSettings,
    inbox: File,
    staging: File,
    gate: LocalImportGate = DesktopImportGate(),
) {
    /**
     * Declared first, since the browser and fetcher initializers below read it.
     */
    val client = WebDavClient(server, settings.credentials)

    val browser = WebDavBrowser(server, client, settings)
    /**
     * The opener needs this fetcher, so it is initialized before the opener.
     */
    val fetcher = WebDavFetcher(client, settings, inbox, staging)

    /** Opens fetched files, subject to the import gate. */
    val opener = WebDavOpen(fetcher, gate)

    /**
     * Names only the server's kind.
     */
    override fun toString(): String = "WebDavSession(${server.kind.wire})"
}
