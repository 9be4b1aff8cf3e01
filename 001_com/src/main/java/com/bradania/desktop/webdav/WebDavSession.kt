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
 * One server's client, browser, fetcher and opener, built from a single
 * [WebDavSettings] snapshot. All bound to the same folders.
 */
class WebDavSession(
    val server: ServerUrl,
    val settings: WebDavSettings,
    inbox: File,
    staging: File,
    gate: LocalImportGate = DesktopImportGate(),
) {
    /**
     * Every part below shares this one client and settings snapshot, so they stay on the same
     * server and credentials.
     */
    val client = WebDavClient(server, settings.credentials)
    val browser = WebDavBrowser(server, client, settings)
    val fetcher = WebDavFetcher(client, settings, inbox, staging)
    /**
     * The opener fetches through the same fetcher and asks the gate before opening.
     */
    val opener = WebDavOpen(fetcher, gate)

    /**
     * Shows only the server kind, keeping credentials and paths out of logs.
     */
    override fun toString(): String = "WebDavSession(${server.kind.wire})"
}
