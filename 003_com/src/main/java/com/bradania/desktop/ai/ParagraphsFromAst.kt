package com.bradania.desktop.ai

import com.bradania.mendeley.ai.PaperCardBuilder

// Builds the card paragraphs from the AST.
internal suspend fun paragraphsFromAst(ast: ByteArray): List<PaperCardBuilder.Paragraph> {
  // The raw AST bytes are passed through unchanged; the builder does all parsing.
  return PaperCardBuilder.paragraphs(ast)
}
