package com.bradania.desktop.ui

/** Troubleshooting actions that ask for confirmation, with the string keys of their dialog. */
enum class TroubleshootConfirm(val titleKey: String, val bodyKey: String, val actionKey: String) {
    /**
     * Each entry names its own title, body and action keys, so the confirm dialog needs no
     * per-action branching.
     */
    CLEAR_STRUCTURE_CACHE(
        titleKey = "troubleshoot.structureCache.confirm",
        bodyKey = "troubleshoot.structureCache.confirm.body",
        actionKey = "troubleshoot.clear"
    ),
    REBUILD_INDEX(
        titleKey = "troubleshoot.index.confirm",
        bodyKey = "troubleshoot.index.confirm.body",
        actionKey = "troubleshoot.index.rebuild"
    )
}
