package com.bradania.desktop.translation

import com.bradania.desktop.plugin.PluginHost
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelDownload
import java.io.File

/** Downloads translation models on the desktop app, into the directory of [TranslationModelStore]. */
fun TranslationModelDownload.Companion.desktop(
    model: TranslationModel,
    directory: () -> File = { TranslationModelStore.directory },
    releaseEngine: () -> Unit = { PluginHost.translate.releaseEngine() },
    modelChanged: () -> Unit = {
        TranslationModelStore.changed()
        TranslationSpeed.refresh()
        PluginHost.modelChanged()
    },
): TranslationModelDownload = TranslationModelDownload(
    model = model,
    directory = directory,
    freeSpace = { it.usableSpace },
    releaseEngine = releaseEngine,
    modelChanged = modelChanged,
    setChanging = { TranslationModelStore.changing = it },
    afterInstall = { TranslationModelEvents.afterInstall() },
)

/** A single desktop download with the default settings, created on first use. */
val TranslationModelDownload.Companion.shared: TranslationModelDownload by
    lazy { TranslationModelDownload.desktop(TranslationModelStore.DEFAULT) }
