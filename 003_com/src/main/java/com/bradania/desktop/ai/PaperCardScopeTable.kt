package com.bradania.desktop.ai

/** A paper-card table scope: a count and its table request (see [PaperCardTableRequest]). */
internal class PaperCardScopeTable(
    val count: suspend () -> Int,
    val request: PaperCardTableRequest,
)
