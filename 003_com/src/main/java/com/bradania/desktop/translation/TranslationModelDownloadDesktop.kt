package com.bradania.desktop.translation

import com.bradania.desktop.plugin.PluginHost
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelDownload
import java.io.File

/**
 * A download wired to the desktop: installs into TranslationModelStore.directory
 * and reports progress through TranslationModelStore and TranslationModelEvents.
 */
fun TranslationModelDownload.Companion.desktop(
	model: TranslationModel = TranslationModelStore.DEFAULT,
	// Where the file goes:
	directory: () -> File = { TranslationModelStore.directory },
	// Closes the engine before the file is replaced on disk.
	releaseEngine: () -> Unit = { PluginHost.translate.releaseEngine() },
	// The file just became the engine's: tell the store and the plugin host.
	modelChanged: () -> Unit = {
		TranslationModelStore.changed()
		PluginHost.modelChanged()
	},
): TranslationModelDownload =
	TranslationModelDownload(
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
	lazy { TranslationModelDownload.desktop() }
