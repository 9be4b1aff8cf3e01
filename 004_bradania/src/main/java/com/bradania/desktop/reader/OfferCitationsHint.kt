/*
 * Asks HintCenter to offer the CITATIONS hint from a suspending context.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId

/** Offers the Citations hint. */
internal suspend fun offerCitationsHint() {
    HintCenter.offer(HintId.CITATIONS)
}
