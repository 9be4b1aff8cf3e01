package com.bradania.desktop.export

import android.content.Context
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroAnnotationMirror
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Refresh the local Zotero annotation store from Zotero, unless the mirror's throttle refuses to
 *  start a pass for this account and key. The network call runs on [Dispatchers.IO].
 *
 *  Cancellation is rethrown; any other failure is recorded in [DiagnosticLog] by its exception
 *  class name and otherwise swallowed. */
suspend fun readZoteroAnnotations(
    context: Context,
    account: String?,
    key: String,
    groupId: String?,
    store: ZoteroAnnotationStore,
) {
    // The throttle key joins account and key, so a null account yields its own "null/key" slot. A
    // refused start returns before any network work.
    if (!ZoteroAnnotationMirror.throttle.tryStart("$account/$key", System.currentTimeMillis())) return
    try {
        withContext(Dispatchers.IO) { refreshZoteroAnnotations(context, account, key, groupId, store) }
    } catch (e: CancellationException) {
        // Cancellation must escape before the general Exception catch, or a cancelled refresh
        // would be logged and swallowed.
        throw e
    } catch (e: Exception) {
        // best-effort: the store keeps its current rows; only the exception class is recorded.
        DiagnosticLog.record("index", "zotero annotations read failed: ${e::class.simpleName}")
    }
}
