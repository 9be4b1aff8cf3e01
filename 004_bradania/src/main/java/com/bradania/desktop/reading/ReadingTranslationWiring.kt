package com.bradania.desktop.reading

import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.zotero.translation.ParagraphTranslationStore
import com.bradania.mendeley.translation.ReadingTranslationEngine
import com.bradania.zotero.zotero.AccountStore

/**
 * The composition seams between the desktop translation pipeline and the reading engine: the
 * model file, the engine opener, the model id and the optional paragraph store.
 */
class ReadingTranslationWiring internal constructor(
    /** The selected model's file. */
    val modelFile: () -> java.io.File?,
    /** The engine opener. */
    internal val openEngine: (java.io.File) -> ReadingTranslationEngine,
    /**
     * The selected model's id, read live so a model switch uses the new model's stored cards.
     */
    val modelId: () -> String = { TranslationModelStore.selectedModel().id },
    /** The reading store, or null for no persistence. */
    val store: ParagraphTranslationStore? = null,
) {
    // The shared app-root wiring; tests or other hosts can build their own with different seams.
    companion object {
        /**
         * The app-root wiring: the plugin reading engine, with the reading store persisted in the
         * active account's `translations` directory.
         */
        val app: ReadingTranslationWiring =
            ReadingTranslationWiring(
                modelFile = { TranslationModelStore.file() },
                openEngine = { PluginReadingEngine },
                store = ParagraphTranslationStore({
                    // The directory is resolved inside the lambda, so the store follows the active
                    // account, or the anonymous one when none is active, instead of keeping the
                    // account present at startup.
                    java.io.File(
                        AccountStore.accountDir(
                            com.bradania.desktop.platform.DesktopPlatform.context,
                            AccountStore.activeIdOrAnonymous,
                        ),
                        "translations",
                    )
                }),
            )
    }
}
