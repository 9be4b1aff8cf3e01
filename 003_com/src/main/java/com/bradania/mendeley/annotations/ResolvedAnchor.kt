package com.bradania.mendeley.annotations

/**
 * Result of locating a stored anchor against a (re-parsed) document.
 *
 * [block] is the block we believe the anchor points at; [range] is present
 * only when the exact character range within it can be resolved.
 * [confidence] tells how reliable the match is.
 */
data class ResolvedAnchor(
    val block: AnchorBlock,
    val range: AnchorTextRange?,
    val confidence: AnchorConfidence,
)
