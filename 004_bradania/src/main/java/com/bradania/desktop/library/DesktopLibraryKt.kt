@file:JvmName("DesktopLibraryKt")

package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient

/**
 * Number of documents that differ between [current] and [fetched]:
 * fetched ones that are new or carry another `version`, plus current
 * ones the server no longer lists. With nothing current, every fetched
 * document counts.
 */
fun changedCount(current: List<ZoteroClient.RemoteDocument>, fetched: List<ZoteroClient.RemoteDocument>): Int {
    // Every fetched document counts when nothing is current, even though the general rule would
    // give the same number.
    if (current.isEmpty()) return fetched.size
    val knownVersions = current.associateBy { it.id }.mapValues { it.value.version }
    val serverIds = fetched.mapTo(HashSet()) { it.id }
    // A new id has no known version, so it counts as edited. For example, current {a:1, b:1} and
    // fetched {a:2, c:1} give 2 edited plus 1 removed, so 3.
    val edited = fetched.count { knownVersions[it.id] != it.version }
    val removed = current.count { it.id !in serverIds }
    return edited + removed
}
