package com.bradania.desktop.reader

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId

/** Records a use of the Citations feature with [HintCenter]. */
internal suspend fun featureCitationsUsed() {
    // Suspends until HintCenter has recorded the use under HintId.CITATIONS.
    HintCenter.featureUsed(HintId.CITATIONS)
}
