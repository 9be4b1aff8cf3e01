package com.bradania.zotero.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Row paddings/gaps for setup-wizard step cards, by input mode. */
data class SetupPartsSpacing(
    val stepPadding: Dp,
    val stepLineGap: Dp,
    val stepIcon: Dp,
    val detailsTop: Dp,
    val detailsPadding: Dp,
) {
    /**
     * TOUCH and POINTER are the only preset values; any other spacing has to be built with the
     * constructor.
     */
    companion object {
        /** Spacing for touch input. */
        val TOUCH = SetupPartsSpacing(
            stepPadding = 8.dp,
            stepLineGap = 0.dp,
            stepIcon = 18.dp,
            detailsTop = 8.dp,
            detailsPadding = 10.dp,
        )

        /**
         * Tighter spacing for pointer input: less row padding, a smaller
         * icon, and 2 dp between the title and status lines.
         */
        val POINTER = SetupPartsSpacing(
            stepPadding = 4.dp,
            stepLineGap = 2.dp,
            stepIcon = 16.dp,
            detailsTop = 0.dp,
            detailsPadding = 6.dp,
        )
    }
}
