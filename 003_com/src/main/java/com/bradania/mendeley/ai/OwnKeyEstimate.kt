package com.bradania.mendeley.ai

import com.bradania.mendeley.translation.TranslationSelectionText

/**
 * Rough advance costs for an own-key request. Below 10,000 tokens the number is rounded to
 * 100-token steps; at 10,000 and above to 1,000-token steps. This is a pre-send estimate, not
 * billing.
 */
object OwnKeyEstimate {
  const val PROMPT_TOKENS_PER_UNIT = 250
  const val OUTPUT_PER_INPUT = 1.4
  const val CARD_TOKENS = 2_000

  /**
   * Two texts of 100 estimated tokens: 200 + 280 + 500 = 980.
   */
  fun translationTokens(texts: List<String>): Int {
    val input = texts.sumOf { TranslationSelectionText.estimatedTokens(it) }
    // Input, estimated output, and a per-text prompt overhead.
    return input + (input * OUTPUT_PER_INPUT).toInt() + (texts.size * PROMPT_TOKENS_PER_UNIT)
  }

  fun organizeTokens(notes: List<OwnNote>): Int {
    // Each note counts at most 280 note characters and 100 quote characters, plus 20 tokens of
    // line framing.
    val input = notes.sumOf { PromptBudget.tokens(it.note.take(280)) + PromptBudget.tokens(it.quote.orEmpty().take(100)) + 20 }
    // Every note line counted twice, plus a fixed overhead per call: two calls and one more per
    // 24 notes.
    return input * 2 + (2 + notes.size / 24) * 400
  }

  /**
   * Never below 100: 0 gives 100, 1,249 gives 1,200, 12,500 gives 13,000.
   */
  fun rounded(tokens: Int): Int =
    if (tokens < 10_000) maxOf(100, ((tokens + 50) / 100) * 100)
    else ((tokens + 500) / 1_000) * 1_000
}
