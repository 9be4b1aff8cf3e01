package com.bradania.mendeley.translation

/**
 * Catalogue of on-the-fly translation models. Exactly one model is listed (the 4B).
 */
object TranslationModelCatalog {
    /** Where the model files are downloaded from; `-Dbradania.models.base` points it elsewhere (e.g. the stand-in). */
    private val BASE = System.getProperty("bradania.models.base") ?: "https://downloads.example"

    /**
     * sha256 is 64 lowercase hex characters (256 bits). The file is about 2.5 GB, but the model
     * needs 7 GB of device memory.
     */
    val QWEN3_4B: TranslationModel = TranslationModel(
        id = "qwen3-4b-instruct-2507-q4_k_m",
        fileName = "Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
        downloadUrl = "$BASE/models/translation/Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
        approximateBytes = 2_497_281_120L,
        minimumMemoryBytes = 7_000_000_000L,
        published = true,
        sha256 = "3605803b982cb64aead44f6c1b2ae36e3acdb41d8e46c8a94c6533bc4c67e597",
        displayName = "Qwen3 4B (Q4_K_M)",
    )

    /** The 8B model: named by earlier exports, not published for download. */
    val QWEN3_8B: TranslationModel = TranslationModel(
        id = "qwen3-8b-q4_k_m",
        fileName = "Qwen3-8B-Q4_K_M.gguf",
        downloadUrl = "$BASE/models/translation/Qwen3-8B-Q4_K_M.gguf",
        approximateBytes = 5_030_000_000L,
        minimumMemoryBytes = 16_000_000_000L,
        published = false,
        displayName = "Qwen3 8B (Q4_K_M)",
    )
}
