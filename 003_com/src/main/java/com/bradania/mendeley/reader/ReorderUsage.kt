package com.bradania.mendeley.reader

import com.bradania.mendeley.observability.Analytics

/**
 * Records a reorder, keyed by both where it happened and which gesture
 * moved it.
 */
object ReorderUsage {
    /**
     * Combines both wire strings with an underscore, for example PANES with MENU gives
     * "panes_menu".
     */
    fun value(
        target: ReorderTarget,
        input: ReorderInput,
    ): String = "${target.wire}_${input.wire}"

    fun moved(
        target: ReorderTarget,
        input: ReorderInput,
    ) {
        // Every reorder is logged under the REORDER setting, with the combined value as its
        // payload.
        Analytics.settingChanged(
            Analytics.Setting.REORDER,
            value(target, input),
        )
    }
}
