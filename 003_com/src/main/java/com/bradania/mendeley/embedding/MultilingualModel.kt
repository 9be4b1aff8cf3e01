package com.bradania.mendeley.embedding

import com.bradania.mendeley.translation.TranslationModel
import java.util.Locale

/**
 * The optional large embedding model - and the only place its particulars are spelled out.
 *
 * Below [MINIMUM_MEMORY_BYTES] of device memory it is not offered.
 */
object MultilingualModel {
    /** The name the model is stored under. */
    const val ID = "qwen3-embedding-0.6b-q8_0"

    /**
     * Every vector the model returns has this length, and search compares only vectors of the same
     * size.
     */
    const val DIMENSIONS = 1024

    /**
     * About 639.2 MB in sizeText.
     */
    const val BYTES = 639_150_592L

    /** Where the model file is downloaded from; `-Dbradania.models.base` points it elsewhere (e.g. the stand-in). */
    private val BASE = System.getProperty("bradania.models.base") ?: "https://dl.models.example"

    val DOWNLOAD = TranslationModel(
        ID,
        "Qwen3-Embedding-0.6B-Q8_0.gguf",
        "$BASE/models/embedding/Qwen3-Embedding-0.6B-Q8_0.gguf",
        BYTES,
        0L,
        true,
        "06507c7b42688469c4e7298b0a1e16deff06caf291cf0a5b278c308249c3e439",
        "Qwen3 Embedding 0.6B (Q8_0)",
    )

    /**
     * Decimal megabytes with the given locale's decimal separator, e.g. "639,2 MB" in German.
     */
    fun sizeText(locale: Locale): String = "%.1f MB".format(locale, BYTES / 1_000_000.0)

    /** The device gate: below 5 GB the model is not offered at all. */
    const val MINIMUM_MEMORY_BYTES = 5_000_000_000L

    /** Tokens past this are not embedded. */
    const val MAX_TOKENS = 512

    /**
     * Exactly 5,000,000,000 bytes is enough; the limit is in decimal gigabytes.
     */
    fun fitsMemory(totalMemoryBytes: Long): Boolean = totalMemoryBytes >= MINIMUM_MEMORY_BYTES
}
