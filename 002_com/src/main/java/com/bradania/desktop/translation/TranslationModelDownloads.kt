package com.bradania.desktop.translation

import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelDownload
/** The download of each model, kept in one place so that every reader of a model's download sees the same one. */
object TranslationModelDownloads {
    private val all = HashMap<String, TranslationModelDownload>()

    /**
     * Synchronized so that two first callers for one model cannot each create and keep a separate
     * download.
     */
    @Synchronized
    fun of(model: TranslationModel): TranslationModelDownload =
        all.getOrPut(model.id) { TranslationModelDownload.desktop(model) }
}
