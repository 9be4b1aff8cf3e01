package com.bradania.desktop.ui

import com.bradania.desktop.similar.SimilarPassages

/**
 * Whether the panel's multilingual similar-passages offer is available; false when there is no offer.
 */
internal suspend fun passagesOfferAvailable(): Boolean = SimilarPassages.multilingualForPanel()?.available() ?: false
