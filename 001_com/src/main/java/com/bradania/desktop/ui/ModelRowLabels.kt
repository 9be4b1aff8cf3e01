/*
 * Provides two shared, ready-made key sets for model rows, one under the translation settings
 * prefix and one under the AI prefix.
 */
package com.bradania.desktop.ui

// String keys for the labels of a downloadable model row.
class ModelRowLabels(
    val download: String,
    val installed: String,
    val delete: String,
    val deleteConfirm: String,
) {
    /**
     * Each set's delete-confirm key is its delete key plus a confirm suffix, so the two stay
     * paired.
     */
    companion object {
        val translation = ModelRowLabels(
            download = "settings.translation.model.download",
            installed = "settings.translation.model.installed",
            delete = "settings.translation.model.delete",
            deleteConfirm = "settings.translation.model.delete.confirm",
        )
        val ai = ModelRowLabels(
            download = "ai.model.download",
            installed = "ai.model.installed",
            delete = "ai.model.delete",
            deleteConfirm = "ai.model.delete.confirm",
        )
    }
}
