package com.bradania.zotero.ui

import com.bradania.zotero.reader.SplitRestore as SplitRestoreRule

/**
 * Split-view restore option, each mapped onto the reader's own `SplitRestore` rule.
 */
enum class SplitRestore(val rule: SplitRestoreRule) {
    /**
     * Each option keeps its own mapping. FOCUS_NEXT maps to a rule with a different name, so
     * converting by name would fail.
     */
    REMEMBER_COMPANION(SplitRestoreRule.REMEMBER_COMPANION),
    FOCUS_NEXT(SplitRestoreRule.FOCUS_PLUS_NEXT),
}
