package com.bradania.zotero.webdav

import com.bradania.mendeley.webdav.WebDavClient

/** One request for the prop file of item [itemKey]. */
private suspend fun ZoteroWebDavFiles.readPropReply(itemKey: String): WebDavClient.Reply =
    client.getText(propUrl(itemKey), ZoteroWebDavFiles.PROP_ANSWERS, false)
