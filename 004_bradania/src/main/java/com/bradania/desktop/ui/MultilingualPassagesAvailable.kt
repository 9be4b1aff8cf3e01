package com.bradania.desktop.ui

import com.bradania.desktop.similar.SimilarPassages

/**
 * Whether the multilingual similar-passages offer for the panel is available;
 * false when there is no offer.
 */
fun multilingualPassagesAvailable(): Boolean =
    SimilarPassages.multilingualForPanel()?.available() == true
