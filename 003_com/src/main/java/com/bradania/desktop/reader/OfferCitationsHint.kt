package com.bradania.desktop.reader

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

// Offers the citations feature's tip.
private fun offerCitationsHint() {
    // Offers the citations tip; HintCenter decides if it is shown.
    HintCenter.offer(HintId.CITATIONS)
}
