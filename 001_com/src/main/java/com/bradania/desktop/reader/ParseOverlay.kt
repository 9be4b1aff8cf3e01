/*
 * Parses one AST JSON string into the overlay tree and a source-block map, reads page turns from
 * the optional envelope, and returns all three together.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.reading.SourceBlock
import com.bradania.mendeley.translation.OverlayAst
import com.bradania.mendeley.translation.TranslationPageTurns

internal fun parseOverlay(
    astJson: String, envelope: String?,
): Triple<OverlayAst, Map<String, SourceBlock>, TranslationPageTurns> {
    val ast = OverlayAst.parse(astJson)
    // The same JSON is parsed a second time for the block model.
    val blocks = SourceBlock.parseAll(astJson)
    // A null envelope yields TranslationPageTurns.NONE.
    val turns = envelope?.let { TranslationPageTurns.ofEnvelopeHead(it) } ?: TranslationPageTurns.NONE
    return Triple(ast, blocks, turns)
}
