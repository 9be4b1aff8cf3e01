package com.bradania.mendeley.ai

import java.io.File

/** One library paper for a batch: its card data, its PDF (may be null), and its file hash. */
data class PaperCardBatchPaper(
    val carded: CardedPaper,
    val pdf: File?,
    /** Mendeley file hash, if known. */
    val filehash: String? = null,
)
