package com.bradania.desktop.similar

import java.io.File

/**
 * The MiniLM embedding model in [dir]: an ONNX file and its vocabulary.
 */
data class EmbeddingModel(val dir: File) {

    companion object {
        /** Identifier of this model version. */
        const val MODEL_ID = "all-MiniLM-L6-v2/quint8/1"
        /**
         * Length of each embedding vector this model produces.
         */
        const val DIMENSIONS = 384

        const val NAME = "all-MiniLM-L6-v2"

        /**
         * The directories that may hold the model, most specific first.
         */
        fun candidates(): List<EmbeddingModel> {
            // Each root is tried as `<root>/embedding/<name>`,
            // `<root>/common/embedding/<name>` and the root itself.
            val sources = listOfNotNull(
                System.getProperty("bradania.embeddingDir"),
                System.getProperty("bradania.nativeDir"),
                System.getProperty("compose.application.resources.dir"),
                File("native").absolutePath, // relative to the working directory
            )
            // With four roots this gives up to twelve candidates, in the order the roots are
            // listed; unset properties add none.
            return sources.map(::File).flatMap { root ->
                listOf(
                    File(root, "embedding/$NAME"),
                    File(root, "common/embedding/$NAME"),
                    root,
                )
            }.map(::EmbeddingModel)
        }

        /**
         * The first of [candidates] that holds the model, or null.
         */
        fun locate(): EmbeddingModel? = candidates().firstOrNull { it.present }
    }

    /**
     * Both files must exist; a directory with only one of them is skipped by [locate].
     */
    val present: Boolean get() = model.isFile && vocab.isFile

    val model: File get() = File(dir, "model.onnx")

    /** The tokenizer vocabulary. */
    val vocab: File get() = File(dir, "vocab.txt")
}
