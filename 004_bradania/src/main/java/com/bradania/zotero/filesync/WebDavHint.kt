package com.bradania.zotero.filesync

import android.content.Context
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The hint that points a user whose files look stored on WebDAV to the WebDAV setup.
 */
object WebDavHint {

    /**
     * True when [doc] looks like a WebDAV-stored file and WebDAV is not yet set up for [userId].
     */
    fun applies(context: Context, userId: String, doc: ZoteroClient.RemoteDocument): Boolean =
        doc.looksLikeWebDav && !WebDavAccounts.state(context, userId).isSetUp

    /** Records that the hint was shown. */
    fun shown() = Analytics.webDavHinted(tapped = false)

    /** Records that the hint was tapped. */
    fun tapped() = Analytics.webDavHinted(tapped = true)
}
