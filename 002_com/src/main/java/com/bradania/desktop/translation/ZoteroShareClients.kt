/*
 * Caches one ZoteroClient per account string, built with the desktop platform context;
 * synchronizing on the map means concurrent callers asking for the same account get the same
 * client.
 */
package com.bradania.desktop.translation

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.zotero.ZoteroClient

/** One Zotero client per account for translation sharing, made on first use and then reused. */
class ZoteroShareClients {
    private val clients = HashMap<String, ZoteroClient>()

    fun of(account: String): ZoteroClient = synchronized(clients) {
        clients.getOrPut(account) { ZoteroClient(DesktopPlatform.context, account) }
    }
}
