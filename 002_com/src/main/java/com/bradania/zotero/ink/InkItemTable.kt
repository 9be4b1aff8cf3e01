/*
 * Carries one pass's item versions until commit writes them into that attachment's sync state as
 * itemVersions.
 */
package com.bradania.zotero.ink

/**
 * One paper's `item → version` table after an ink item pass, not yet written. [commit] stores it
 * in the paper's sync state; whoever saves the doc the pass produced commits it, so the table
 * and the saved doc stay in step.
 */
class InkItemTable(
    private val store: InkSyncStateStore?,
    private val attachmentKey: String,
    val versions: Map<String, Int>,
) {
    /** Writes the table into the sync state; without a store there is nothing to write. */
    fun commit() {
        // The whole map is replaced, not merged; a null store makes commit do nothing.
        store?.update(attachmentKey) { it.copy(itemVersions = versions) }
    }
}
