package com.bradania.desktop.reader

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

// Marks the citations feature as used.
private fun recordCitationsFeatureUse() {
    // Records use so HintCenter can treat the tip as needed.
    HintCenter.featureUsed(HintId.CITATIONS)
}
