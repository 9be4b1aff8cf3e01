package com.bradania.mendeley.translation

/**
 * A GGUF translation model the app downloads on demand rather than bundling.
 */
data class TranslationModel(
    /** Stable identifier of the model. */
    val id: String,
    /** On-disk GGUF file name. */
    val fileName: String,
    /** Where the model file is downloaded from. */
    val downloadUrl: String,
    /** Approximate size of the model file in bytes. */
    val approximateBytes: Long,
    /** Minimum device memory required for the model, in bytes. */
    val minimumMemoryBytes: Long,
    /** Whether the model is published. */
    val published: Boolean,
    /** Expected SHA-256 of the model file, if known. */
    val sha256: String? = null,
    /** User-facing label; defaults to the file name without its `.gguf` suffix. */
    val displayName: String = fileName.removeSuffix(".gguf")
)
