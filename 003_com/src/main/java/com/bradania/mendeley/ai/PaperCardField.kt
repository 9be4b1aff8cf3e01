package com.bradania.mendeley.ai

/** The five fields that make up a paper card. */
enum class PaperCardField(val key: String, val letter: String) {
    /**
     * Declaration order sets both the card's section order and the table's column order.
     */
    QUESTION("question", "Q"),
    METHOD("method", "M"),
    DATA("data", "D"),
    FINDINGS("findings", "F"),
    LIMITATIONS("limitations", "L"),
}
