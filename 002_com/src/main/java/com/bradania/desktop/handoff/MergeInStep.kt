package com.bradania.desktop.handoff

import com.bradania.zotero.ink.InkDocModel

/**
 * Merges incoming ink into the open document using the default merge options.
 */
internal suspend fun InkDocModel.mergeInStep(incoming: ByteArray) {
    // Only the incoming bytes are passed, so the merge options stay at their defaults.
    mergeIn(incoming)
}
