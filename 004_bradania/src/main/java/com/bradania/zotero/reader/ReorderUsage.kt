package com.bradania.zotero.reader

import com.bradania.zotero.observability.Analytics

/**
 * One reorder-usage beacon for every reorder surface in the app.
 *
 * The reported value is `{target}_{input}`, built only from the enums' wire values.
 */
object ReorderUsage {
    /**
     * For example, SIDEBAR with DRAG gives "sidebar_drag".
     */
    fun value(target: ReorderTarget, input: ReorderInput): String =
        "${target.wire}_${input.wire}"

    fun moved(target: ReorderTarget, input: ReorderInput) {
        Analytics.settingChanged(Analytics.Setting.REORDER, value(target, input))
    }
}
