package com.bradania.zotero.translation

import com.bradania.mendeley.translation.TranslationModel

/**
 * Translation models available for download: Qwen3-4B-Instruct-2507 (Q4_K_M)
 * and Qwen3-8B (Q4_K_M).
 */
object TranslationModelCatalog {
    /**
     * Only this entry sets a checksum and requiresCompanion = true. The 8B entry leaves checksum
     * unset and needs no companion.
     */
    val QWEN3_4B: TranslationModel =
        TranslationModel(
            id = "qwen3-4b-instruct-2507-q4_k_m",
            fileName = "Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
            downloadUrl = "https://downloads.example/models/translation/Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
            expectedBytes = 2_497_281_120L,
            qualityMinimum = 7_000_000_000L,
            requiresCompanion = true,
            checksum = "3605803b982cb64aead44f6c1b2ae36e3acdb41d8e46c8a94c6533bc4c67e597",
            displayName = "Qwen3 4B (Q4_K_M)",
        )

    val QWEN3_8B: TranslationModel =
        TranslationModel(
            id = "qwen3-8b-q4_k_m",
            fileName = "Qwen3-8B-Q4_K_M.gguf",
            downloadUrl = "https://downloads.example/models/translation/Qwen3-8B-Q4_K_M.gguf",
            expectedBytes = 5_030_000_000L,
            qualityMinimum = 16_000_000_000L,
            requiresCompanion = false,
            displayName = "Qwen3 8B (Q4_K_M)",
        )
}
