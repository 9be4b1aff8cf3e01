package com.bradania.desktop.similar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.translation.TranslationEngines
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.embedding.EmbeddingChoice
import com.bradania.mendeley.embedding.EmbeddingEngine
import com.bradania.mendeley.embedding.LlamaEmbedder
import com.bradania.mendeley.embedding.MultilingualModel
import com.bradania.mendeley.similar.MultilingualOffer
import com.bradania.mendeley.similar.MultilingualPassageEmbedder
import com.bradania.mendeley.similar.PassageEmbedder
import com.bradania.mendeley.translation.LlamaRuntime
import com.bradania.mendeley.translation.TranslationModelDownload
import java.io.File

/**
 * The multilingual embedding model: its download, and one shared engine that
 * opens it.
 */
object MultilingualEmbedding {

    val download by lazy {
        // The engine is unloaded before the file changes and reset afterwards, so it never holds a
        // file being replaced.
        TranslationModelDownload(
            MultilingualModel.DOWNLOAD,
            directory = { TranslationModelStore.directory },
            freeSpace = { it.usableSpace },
            releaseEngine = { engine.unload() },
            // A new file: bump the revision for readers of [installed] and
            // reset the engine.
            modelChanged = {
                revision++
                engine.reset()
            },
            setChanging = { changing = it },
            afterInstall = {},
        )
    }

    fun file(): File = File(TranslationModelStore.directory, MultilingualModel.DOWNLOAD.fileName)

    /// Set while the download is changing the model file; the model does not
    /// count as installed then.
    @Volatile private var changing = false

    /**
     * Read by [installed] and bumped after a download, so readers of
     * [installed] see the change.
     */
    private var revision by mutableIntStateOf(0)

    /// The model file is present and no download is changing it.
    fun installed(): Boolean {
        // Reading [revision] ties callers that observe state to it, so they are read again when a
        // download bumps it.
        revision; return !changing && file().isFile
    }

    /**
     * Whether the llama runtime can embed.
     */
    fun engineAvailable(): Boolean = LlamaRuntime.canEmbed

    /// Functionally usable: a downloaded file the engine cannot read is not.
    fun usable(): Boolean = installed() && !engine.failed && engineAvailable()

    /**
     * The engine opens the file lazily through [open], always at the current [file] path.
     */
    private val engine = EmbeddingEngine({
        open(file().path)
    })

    private fun open(path: String): LlamaEmbedder =
        try {
            // 99 layers asks for the GPU first; a failure then falls back to the CPU unless the
            // CPU was the chosen engine.
            LlamaEmbedder.open(path, gpuLayers = 99)
        } catch (e: LlamaEmbedder.Failure) {
            // Retry without the GPU, unless the CPU was chosen already.
            if (TranslationEngines.chosen == TranslationEngines.Engine.CPU) throw e
            LlamaEmbedder.open(path, gpuLayers = 0)
        }

    /// The embedder, or null unless the model is [usable].
    fun embedder(): PassageEmbedder? =
        if (usable()) MultilingualPassageEmbedder(engine) else null

    /// Unloads the engine.
    fun release() = engine.unload()

    /**
     * What the panel needs to offer the model; [store] supplies the passages
     * whose progress is counted.
     */
    fun forPanel(store: () -> PassageStore): MultilingualOffer = object : MultilingualOffer {
        // These members delegate to the object itself, so the panel sees the same download and
        // state as everything else.
        override val download get() = MultilingualEmbedding.download
        override fun available() = engineAvailable()
        override fun installed() = MultilingualEmbedding.installed()
        override fun rebuilding() =
            store().counts("qwen3-embedding-0.6b-q8_0").let {
                EmbeddingChoice.rebuilding(it.embedded, it.passages)
            }
    }
}
