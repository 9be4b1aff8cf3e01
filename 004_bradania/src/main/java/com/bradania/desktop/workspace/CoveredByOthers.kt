package com.bradania.desktop.workspace

import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.linked.LinkedPathResolver

/**
 * How many linked paths of OTHER papers, excluding the one with [fileId],
 * are covered by [rule]. Read from the persisted catalogue.
 */
internal suspend fun coveredByOthers(
    workspace: Workspace,
    userId: String,
    rule: LinkedPathResolver.Rule,
    fileId: String,
): Int =
    LibraryCatalogStore(workspace.context, userId).load("")?.documents
        .orEmpty()
        .filter { it.fileId != fileId }
        .mapNotNull { it.linkedPath }
        .let { LinkedFiles.coveredBy(rule, it) }
