package com.bradania.mendeley.annotations

/** One block of the document AST, flattened for resolver consumption. */
data class AnchorBlock(
    val id: String,
    val kind: String,
    val text: String?,
    val quads: List<AnnotationPosition>,
    val lineMap: List<AnchorLine> = emptyList(),
    val sectionPath: List<String> = emptyList(),
    val fingerprint: ULong? = null,
)
