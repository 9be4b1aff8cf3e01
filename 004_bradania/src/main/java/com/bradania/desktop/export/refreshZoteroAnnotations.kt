package com.bradania.desktop.export

import android.content.Context
import com.bradania.zotero.zotero.ZoteroAnnotationMirror
import com.bradania.zotero.zotero.ZoteroAnnotationSource
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient

/** Refresh [store] from Zotero for [key] through a client for [account]. Returns the mirror's
 *  refresh result. */
suspend fun refreshZoteroAnnotations(
    context: Context,
    account: String?,
    key: String,
    groupId: String?,
    store: ZoteroAnnotationStore,
): Boolean {
    // A new client is built on every call, so the account chosen here applies only to this
    // refresh; nothing is cached between calls.
    val source = ZoteroAnnotationSource.of(ZoteroClient(context, account))
    return ZoteroAnnotationMirror.refresh(source, key, groupId, store)
}
