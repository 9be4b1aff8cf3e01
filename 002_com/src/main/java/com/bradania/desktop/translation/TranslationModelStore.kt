package com.bradania.desktop.translation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.TranslationModel
import com.bradania.zotero.translation.TranslationModelCatalog
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf
import java.io.File
import java.lang.management.ManagementFactory
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Where the translation models live and which one is active.
 *
 * `bradania.llamaModel=/path/to.gguf` (or BRADANIA_LLAMA_MODEL) wins over the
 * installed model when it is set.
 */
object TranslationModelStore {

    /**
     * Every model this build knows, smallest first. Which ones a given machine
     * is offered is [offered]'s business, not this list's.
     */
    val MODELS: List<TranslationModel> = listOf(
        TranslationModelCatalog.QWEN3_4B,
        TranslationModelCatalog.QWEN3_8B,
    )

    /**
     * Throws NoSuchElementException when no model in [MODELS] is published.
     */
    val DEFAULT: TranslationModel
        get() = MODELS.first { it.published }

    /**
     * A `var` so the models directory (a subdirectory of `dataDir`) can be
     * pointed somewhere else.
     */
    internal var directoryProvider: () -> File = { File(DesktopPlatform.dataDir, "models") }

    val directory: File get() = directoryProvider()

    /**
     * The remembered picks: one for the translation task, one for the AI
     * extractor.
     */
    private val translationPick = Pick("selected-model.txt")
    private val aiPick = Pick("selected-ai-model.txt")

    /** The pick's model, if it is still among the [offered] ones. */
    private fun picked(pick: Pick): TranslationModel? {
        // Read only so Compose re-derives the pick after [changed]; without it a reader would keep
        // a stale choice after a pick or install.
        revision
        val name = pick.value ?: return null
        // A remembered file name that is no longer offered (too little memory, or neither
        // published nor installed) resolves to null, so callers fall back to [DEFAULT].
        return offered().firstOrNull { it.fileName == name }
    }

    /**
     * Total physical memory in bytes, 0 when it cannot be read. Replaceable so
     * the memory gate can be observed without the matching hardware.
     */
    internal var physicalMemory: () -> Long = {
        runCatching {
            (ManagementFactory.getOperatingSystemMXBean()
                    as? com.sun.management.OperatingSystemMXBean)
                ?.totalMemorySize
        }.getOrNull() ?: 0L
    }

    fun physicalMemoryBytes(): Long = physicalMemory()

    /**
     * With memory unreadable (0 bytes) only a model whose minimum is 0 or less passes, so
     * offered() can be empty while [DEFAULT] is still returned.
     */
    fun eligible(model: TranslationModel): Boolean =
        physicalMemoryBytes() >= model.minimumMemoryBytes

    /**
     * What this machine is offered, smallest first: models that are published
     * or already installed, and that fit into its physical memory.
     */
    fun offered(): List<TranslationModel> =
        MODELS.filter { (it.published || installedFile(it) != null) && eligible(it) }

    /**
     * The translation task's pick while it is still offered, otherwise
     * [DEFAULT].
     */
    fun selectedModel(): TranslationModel = picked(translationPick) ?: DEFAULT

    /**
     * The selected model when its file is installed, otherwise the first
     * offered model that is installed, otherwise the selection itself.
     */
    fun activeModel(): TranslationModel {
        val selected = selectedModel()
        return when {
            installedFile(selected) != null -> selected
            else -> offered().firstOrNull { installedFile(it) != null } ?: selected
        }
    }

    fun select(model: TranslationModel) {
        translationPick.remember(model)
        changed()
    }

    /**
     * Drops the remembered picks for both tasks. Installed model files are
     * left alone.
     */
    internal fun clearSelection() {
        translationPick.forget()
        aiPick.forget()
        changed()
    }

    /**
     * The entry extractor's pick, while it is still offered and differs from
     * [selectedModel]; null otherwise.
     */
    fun selectedAIModel(): TranslationModel? =
        picked(aiPick)?.takeIf { it.id != selectedModel().id }

    /**
     * What the extractor generates with: its pick when that file is installed,
     * otherwise the active translation model.
     */
    fun activeAIModel(): TranslationModel {
        val ai = selectedAIModel()
        return if (ai != null && installedFile(ai) != null) ai else activeModel()
    }

    fun selectAIModel(model: TranslationModel?) {
        aiPick.remember(model)
        changed()
    }

    /** The file the extractor should load; the same rules as [file]. */
    fun aiFile(): File? = fileOf(::activeAIModel)

    /**
     * Whether both models fit into physical memory at the same time. The same
     * model twice always does.
     */
    fun holdsTogether(a: TranslationModel, b: TranslationModel): Boolean =
        a.id == b.id || physicalMemoryBytes() >= a.minimumMemoryBytes + b.minimumMemoryBytes

    /** The model's file in [directory], or null when it is not there. */
    fun installedFile(model: TranslationModel): File? =
        File(directory, model.fileName).takeIf { it.isFile }

    /**
     * The gguf to load right now: the override when set, otherwise the active
     * model's installed file. Null while [changing].
     */
    fun file(): File? = fileOf(::activeModel)

    /**
     * Bumped whenever the picks or the installed files could have changed, so
     * Compose readers of the resolution re-derive it.
     */
    private var revision by singletonIntStateOf(0)

    fun changed() {
        revision++
    }

    /** True while the models are being changed; no file is resolved meanwhile. */
    @Volatile
    var changing = false

    private fun fileOf(active: () -> TranslationModel): File?
    {
        // Read so that Compose re-evaluates after [changed].
        revision
        val override = System.getProperty("bradania.llamaModel")
            ?: System.getenv("BRADANIA_LLAMA_MODEL")
        // An override that is not an existing file yields null rather than falling back to the
        // installed model.
        if (override != null) return File(override).takeIf { it.isFile }
        // Checked after the override, so an explicit gguf still resolves while the models are
        // being changed; everything else yields null until [changing] drops back to false.
        if (changing) return null
        return installedFile(active())
    }

    fun ready(): Boolean = file() != null && LlamaNative.available

    /**
     * A picked model, remembered as its file name in a small file under
     * [directory].
     */
    private class Pick(private val fileName: String)
    {
        /**
         * Lazy so the pick file is read on first use, after [directoryProvider] may have been
         * repointed; an empty or unreadable file counts as no pick.
         */
        private val state: MutableState<String?> by lazy {
            singletonStateOf(runCatching { file.readText().trim().ifEmpty { null } }.getOrNull())
        }

        /**
         * Derived from [directory] on every access, so a replaced provider also moves where picks
         * are stored.
         */
        private val file: File get() = File(directory, fileName)

        val value: String? get() = state.value

        fun remember(model: TranslationModel?)
        {
            // Makes sure the directory exists before writing; a failed write throws and leaves the
            // state unchanged.
            directory.mkdirs()
            // A cleared pick is a removed file, not an empty one.
            if (model == null) {
                runCatching { file.delete() }
            } else file.writeText(model.fileName)
            state.value = model?.fileName
        }

        /** Deletes the remembered pick. */
        fun forget()
        {
            // Deletion failures are swallowed; the in-memory pick is cleared regardless, so the
            // file may reappear on the next start.
            runCatching { file.delete() }
            state.value = null
        }
    }
}
