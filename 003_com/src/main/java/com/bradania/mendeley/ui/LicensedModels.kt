package com.bradania.mendeley.ui

/**
 * Provenance of the third-party code and models this app uses: name, licence,
 * source URL and bundled licence texts. Both models are Apache-2.0 licensed.
 */
object LicensedModels {
    /**
     * Entry is a plain class, so two entries are equal only if they are the same instance.
     */
    class Entry(
        val name: String,
        val license: String,
        val url: String,
        /** Resource paths of the bundled license text(s). */
        val files: List<String>,
    )

    val LLAMA_CPP = Entry(
        "llama.cpp", "MIT License",
        "https://github.com/ggml-org/llama.cpp",
        listOf("licenses/llama-cpp-LICENSE.txt"),
    )

    /**
     * This shares its URL with LLAMA_CPP and points to a separate notices file that covers the
     * mixed licences.
     */
    val LLAMA_CPP_THIRD_PARTY = Entry(
        "Third-party code in llama.cpp",
        "MIT License, BSD 2-Clause License, public domain",
        "https://github.com/ggml-org/llama.cpp",
        listOf("licenses/llama-cpp-third-party-NOTICES.txt"),
    )

    val TRANSLATION_MODEL = Entry(
        "Qwen3-4B-Instruct-2507 (Q4_K_M GGUF by Unsloth)",
        "Apache License 2.0",
        "https://huggingface.co/Qwen/Qwen3-4B-Instruct-2507",
        listOf("licenses/qwen3-4b-instruct-2507-LICENSE.txt"),
    )

    /**
     * The files list names the bundled licence text that is shown for this model.
     */
    val EMBEDDING_MODEL = Entry(
        "Qwen3-Embedding-0.6B (Q8_0 GGUF by Qwen)",
        "Apache License 2.0",
        "https://huggingface.co/Qwen/Qwen3-Embedding-0.6B",
        listOf("licenses/qwen3-4b-instruct-2507-LICENSE.txt"),
    )
}
