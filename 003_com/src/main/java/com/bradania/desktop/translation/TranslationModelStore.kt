package com.bradania.desktop.translation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.mendeley.translation.TranslationModelCatalog
import java.io.File
import java.lang.management.ManagementFactory

/**
 * The translation models, where they are installed and which one is in use.
 * Everything that asks for the model file goes through here.
 */
object TranslationModelStore {
	/** The models the installer can download. */
	val MODELS = listOf(
		TranslationModelCatalog.QWEN3_4B,
		// Qwen3 8B Q4_K_M, ~5.03 GB; needs at least 16 GB of physical memory.
		// Unpublished, so it is offered only once its file is installed.
		TranslationModel(
			id = "qwen3-8b-q4_k_m",
			fileName = "Qwen3-8B-Q4_K_M.gguf",
			downloadUrl = "https://downloads.vendor.example/models/translation/Qwen3-8B-Q4_K_M.gguf",
			approximateBytes = 5_030_000_000,
			minimumMemoryBytes = 16_000_000_000,
			published = false,
			displayName = "Qwen3 8B (Q4_K_M)",
		),
	)

	/** The default a new install starts with: the first published model. */
	val DEFAULT: TranslationModel
		get() = MODELS.first { it.published }

	/**
	 * Recomputed on each access, so it follows whatever DesktopPlatform.dataDir currently returns.
	 */
	val directory: File get() = File(DesktopPlatform.dataDir, "models")

	/**
	 * Bumped on every model change, so composables reading [file] pick the
	 * change up without a restart.
	 */
	private val revisionState: MutableIntState = mutableIntStateOf(0)
	/**
	 * Backed by Compose state so reads in composition are tracked; increments wrap on overflow but
	 * still count as a change.
	 */
	private var revision: Int
		get() = revisionState.intValue
		set(value) { revisionState.intValue = value }

	/**
	 * Set while an install is replacing the model file. While set, [file]
	 * returns null unless the dev override is in place.
	 */
	@Volatile var changing = false

	/** Where the user's chosen model is recorded between runs. */
	private val selectionFile: File get() = File(directory, "selected-model.txt")

	/** Physical RAM the OS reports, or 0 when it cannot be read. */
	fun physicalMemoryBytes(): Long = runCatching {
		(ManagementFactory.getOperatingSystemMXBean()
			as? com.sun.management.OperatingSystemMXBean)
			?.totalMemorySize ?: 0L
	}.getOrDefault(0L)

	/** Whether this machine has at least [model]'s minimumMemoryBytes of physical RAM. */
	fun eligible(model: TranslationModel): Boolean =
		physicalMemoryBytes() >= model.minimumMemoryBytes

	/** The models shown in Settings: the published ones plus any installed file, both
	 *  filtered to those this machine can run. */
	fun offered(): List<TranslationModel> =
		MODELS.filter { (it.published || installedFile(it) != null) && eligible(it) }

	/**
	 * The model the user chose in Settings, or the default when no choice
	 * was ever made. A recorded choice is honoured only while the model is
	 * still offered.
	 */
	/** The model on-device AI generates with; there is no separate AI pick, so it is [selectedModel]. */
	fun activeAIModel(): TranslationModel = selectedModel()

	fun selectedModel(): TranslationModel {
		// A missing or unreadable file yields null, which matches no model and falls back to the
		// default.
		val recorded = runCatching { selectionFile.readText().trim() }.getOrNull()
		// A recorded model that is no longer offered, for example uninstalled or now above this
		// machine's memory, falls back to the default.
		return offered().firstOrNull { it.fileName == recorded } ?: DEFAULT
	}

	/**
	 * Records by file name, so the choice survives restarts; it takes effect through selectedModel
	 * on the next lookup.
	 */
	fun select(model: TranslationModel) {
		directory.mkdirs()
		selectionFile.writeText(model.fileName)
	}

	/** [model]'s file when it is installed, otherwise null. */
	fun installedFile(model: TranslationModel): File? =
		File(directory, model.fileName).takeIf { it.isFile }

	/** Broadcast that the installed model has changed. */
	fun changed() { revision += 1 }

	/** The file the reading view hands to the engine, or null when there is none. */
	fun file(): File? {
		// Reading the state here registers the caller, so bumping it through changed() re-runs
		// this in composition.
		revision  // composed read: changes when a model change is broadcast
		// The dev path overrides everything.
		val dev = System.getProperty("bradania.llamaModel")
			?: System.getenv("BRADANIA_LLAMA_MODEL")
		// A set override that names no existing file gives null; the installed model is never used
		// as a fallback.
		if (dev != null) return File(dev).takeIf { it.isFile }
		// Mid-install there is no final file yet.
		if (changing) return null
		// May still be null when the selected model has no file yet, even though a default was
		// chosen.
		return installedFile(selectedModel())
	}

	/** File present AND engine link (the native library) available. */
	fun ready(): Boolean = file() != null && LlamaNative.available
}
