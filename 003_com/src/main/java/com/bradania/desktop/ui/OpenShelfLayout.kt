package com.bradania.desktop.ui

object OpenShelfLayout {
    /** Width of one shelf card. */
    const val CARD_WIDTH_DP = 168f
    /**
     * Heights are in dp, the same as CARD_WIDTH_DP.
     */
    const val CARD_HEIGHT_DP = 72f
    const val CARD_SPACING_DP = 8f

    /** Vertical space a horizontal shelf needs. */
    const val STRIP_HEIGHT_DP = 100f
}
