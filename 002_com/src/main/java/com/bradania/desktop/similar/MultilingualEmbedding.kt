package com.bradania.desktop.similar

import androidx.compose.runtime.getValue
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
import com.bradania.zotero.ui.singletonIntStateOf

import java.io.File

/**
 * The multilingual embedder's singleton plumbing: where the GGUF lives, whether it is installed,
 * the one open embed context every consumer shares, and the [MultilingualOffer] the similar panel
 * renders.
 */
object MultilingualEmbedding {

    /**
     * The single open embed context, shared by every consumer. Reset whenever the model file
     * is swapped underneath it.
     */
    private val engine = EmbeddingEngine({ open(file().path) })

    /**
     * The install lifecycle, delegating to the shared [TranslationModelDownload] primitive with
     * the multilingual blob's own [download descriptor][MultilingualModel.DOWNLOAD] in the same
     * directory the translator uses.
     */
    val download: TranslationModelDownload by lazy {
        // Built lazily so the engine and store directory are only touched once the download is
        // first used.
        TranslationModelDownload(
            MultilingualModel.DOWNLOAD,
            directory = { TranslationModelStore.directory },
            freeSpace = { it.usableSpace },
            releaseEngine = { engine.unload() },
            modelChanged = {
                // Anything the engine holds describes the old file.
                revision++
                engine.reset()
            },
            setChanging = { changing = it },
            afterInstall = {},
        )
    }

    /** Bumped when the model file is swapped so the [Compose read][installed] recomposes. */
    private var revision by singletonIntStateOf(0)

    /** `true` while the download is changing the model file. */
    @Volatile
    private var changing = false

    fun file(): File = File(TranslationModelStore.directory, MultilingualModel.DOWNLOAD.fileName)

    /** Whether the model file exists and no install is mid-flight. */
    fun installed(): Boolean {
        // Reading the state value subscribes Compose; without it a swapped file would not trigger
        // recomposition.
        @Suppress("UNUSED_EXPRESSION") revision // recompose reads after the file is swapped
        // A file mid-download exists but is not usable, so the changing flag is checked before the
        // file.
        return !changing && file().isFile
    }

    /** Whether the loaded runtime can embed at all. */
    fun engineAvailable(): Boolean = LlamaRuntime.canEmbed

    /**
     * Whether similarity should ride the multilingual model right now: the blob is installed, the
     * engine is not failed, and the runtime can embed.
     */
    fun usable(): Boolean = installed() && !engine.failed && engineAvailable()

    /**
     * Opens one embed context with the layers offloaded, retrying on the CPU when that fails and
     * the chosen engine is not the CPU one. The caller owns the result outright and must close it.
     *
     * @param path the GGUF to load.
     * @return a loaded context the caller owns and must close.
     * @throws LlamaEmbedder.Failure when the CPU engine is chosen and the open fails, or when the
     *   CPU retry cannot open [path] either.
     */
    private fun open(path: String): LlamaEmbedder = try {
        // 99 layers asks for full offload to the GPU.
        LlamaEmbedder.open(path, gpuLayers = 99)
    } catch (e: LlamaEmbedder.Failure) {
        // When CPU is already the choice, retrying with zero layers would repeat the same open, so
        // the failure is rethrown.
        if (TranslationEngines.chosen == TranslationEngines.Engine.CPU) throw e
        // Zero GPU layers keeps the whole model on the CPU.
        LlamaEmbedder.open(path, gpuLayers = 0)
    }

    /**
     * Passage embedding over the shared engine.
     *
     * @return an embedder over the open context, or `null` when [usable] is false.
     */
    fun embedder(): PassageEmbedder? =
        if (usable()) MultilingualPassageEmbedder(engine) else null

    /** Tears the engine down. */
    fun release() = engine.unload()

    /**
     * Builds the panel's [MultilingualOffer] over this engine.
     *
     * @param store resolves the open passage store.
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
