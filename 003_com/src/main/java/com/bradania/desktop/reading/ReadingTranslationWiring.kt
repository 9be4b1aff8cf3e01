package com.bradania.desktop.reading

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.translation.ParagraphTranslationStore
import com.bradania.mendeley.translation.ReadingTranslationEngine
import java.io.File

/**
 * What the reading translator is supplied with, bundled so one place builds it for the real app.
 */
class ReadingTranslationWiring internal constructor(
    val modelFile: () -> File?,
    internal val openEngine: (File) -> ReadingTranslationEngine,
    val modelId: () -> String = { TranslationModelStore.selectedModel().id },
    /**
     * Where computed paragraphs are kept. Null keeps none, so a paragraph is translated again
     * next time.
     */
    val store: ParagraphTranslationStore? = null,
) {
    // The real wiring is built once and shared; modelFile and store are lambdas so each reads
    // current state when invoked.
    companion object {
        /**
         * The real wiring: the downloaded model, the plugin engine, and a cache kept under the
         * active account (or the anonymous one).
         */
        val app = ReadingTranslationWiring(
            modelFile = { TranslationModelStore.file() },
            openEngine = { PluginReadingEngine },
            store = ParagraphTranslationStore {
                // Read at open rather than fixed here, because the wiring object is built before
                // a session exists to ask.
                File(AccountStore.accountDir(DesktopPlatform.context, AccountStore.activeIdOrAnonymous), "translations")
            },
        )
    }
}
