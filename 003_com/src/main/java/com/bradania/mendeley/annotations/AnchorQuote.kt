/*
 * Holds an exact quoted text with its surrounding prefix and suffix.
 */
package com.bradania.mendeley.annotations

data class AnchorQuote(
    val exact: String,
    val prefix: String,
    val suffix: String
) {
    companion object {
        const val CONTEXT_LENGTH = 32
    }
}
