/*
 * Builds the system prompts for paragraph translation and for the glossary request, with English
 * always as the source language. instructions turns the target's register into a rule through
 * registerInstruction and hands it to instructionsText. instructionsText then appends, in a fixed
 * order, the placeholder rule when masked, the register rule, the glossary list and the addendum.
 * glossaryInstructions builds a separate prompt asking for "term = translation" lines. Of the
 * register rules, it adds only the European Portuguese dialect rule, through varietyInstruction.
 */
package com.bradania.zotero.translation

/**
 * The wording of the translation and glossary requests.
 */
internal object TranslationPrompt {
  private const val ENGLISH = "English"

  /**
   * The register is turned into text here, so instructionsText only handles strings; for a KO
   * target with masked true, the result is the base text, then the placeholder rule, then the 하다체
   * rule.
   */
  fun instructions(
    target: TranslationTargetLanguage,
    // Appended as a term list when not empty.
    glossary: String? = null,
    masked: Boolean = false,
    // Appended after the instructions when not empty.
    addendum: String? = null,
  ): String = instructionsText(target.english, registerInstruction(target.register), glossary, masked, addendum)

  /**
   * The register rule for targets that need one; null for the rest.
   */
  fun registerInstruction(register: TranslationTargetLanguage.Register?): String? = when (register) {
    TranslationTargetLanguage.Register.JA -> "Write in the plain academic register (である調), never です・ます."
    TranslationTargetLanguage.Register.KO -> "Write in the plain academic register (하다체, sentences ending in -다), never 합니다 or 해요."
    // Same text as EUROPEAN_PORTUGUESE_INSTRUCTION, so the translation and glossary prompts give
    // identical dialect guidance.
    TranslationTargetLanguage.Register.PT_PT ->
      "Write in European Portuguese as used in Portugal, never Brazilian Portuguese: " +
        "its spelling (género, fenómeno, económico — not gênero, fenômeno, econômico), " +
        "its vocabulary (utilizador, ficheiro, registo, facto, secção, contacto, equipa, " +
        "treino, aprendizagem, gestão, planeamento, modelação, base de dados), " +
        "'estar a + infinitivo' rather than 'estar + gerúndio', and the article before a " +
        "possessive (o nosso método)."
    // Targets without a register get no rule, and instructionsText then appends nothing for it.
    null -> null
  }

  /**
   * The dialect instruction on its own, used by [glossaryInstructions].
   */
  fun varietyInstruction(register: TranslationTargetLanguage.Register?): String? =
    if (register == TranslationTargetLanguage.Register.PT_PT) EUROPEAN_PORTUGUESE_INSTRUCTION else null

  private fun instructionsText(
    targetLanguage: String,
    register: String?,
    glossary: String?,
    masked: Boolean,
    addendum: String?,
  ): String {
    val source = ENGLISH
    var text = "You are a professional translator of academic papers from $source to $targetLanguage. " +
      "Translate the user's paragraph into natural, precise $targetLanguage as it would appear in a $targetLanguage journal. " +
      "Keep bracketed citation markers, numbers, variable names, equations and proper nouns exactly as they appear in the source; " +
      "never add markers that are not in the source. " +
      "Words like 'above' and 'below' refer to position in the document, not the page. " +
      "Output only the translation, nothing else."
    // The placeholder and register rules join the first paragraph after a space, while the
    // glossary and addendum each start a new paragraph after a blank line.
    if (masked) {
      text += " $MASKED_INSTRUCTION"
    }
    register?.let { text += " $it" }
    // A null or empty glossary adds nothing, but a blank, non-empty one still adds the heading
    // line.
    if (!glossary.isNullOrEmpty()) {
      text += "\n\nUse these term translations consistently:\n$glossary"
    }
    if (!addendum.isNullOrEmpty()) {
      text += "\n\n$addendum"
    }
    return text
  }

  /**
   * The European Portuguese dialect rule.
   */
  const val EUROPEAN_PORTUGUESE_INSTRUCTION =
    "Write in European Portuguese as used in Portugal, never Brazilian Portuguese: " +
      "its spelling (género, fenómeno, económico — not gênero, fenômeno, econômico), " +
      "its vocabulary (utilizador, ficheiro, registo, facto, secção, contacto, equipa, " +
      "treino, aprendizagem, gestão, planeamento, modelação, base de dados), " +
      "'estar a + infinitivo' rather than 'estar + gerúndio', and the article before a " +
      "possessive (o nosso método)."

  /**
   * Appended by instructionsText only when masked is true, right after the base text and before
   * any register rule.
   */
  const val MASKED_INSTRUCTION =
    "Placeholders like ⟦1⟧ stand for formulas: copy each placeholder exactly once, " +
      "unchanged, at the place in your translation where that formula belongs; " +
      "never drop, alter or invent placeholders."

  /** The instructions for the ten-to-twenty term glossary request. */
  fun glossaryInstructions(target: TranslationTargetLanguage): String {
    val targetLanguage = target.english
    val source = ENGLISH
    val text = "You prepare a glossary for translating an academic paper from $source to $targetLanguage. " +
      "From the title, headings and opening paragraphs the user gives, " +
      "list the 10 to 20 most important technical terms with the standard $targetLanguage translation used in $targetLanguage journals. " +
      "One term per line in the form: term = translation. " +
      "Output only the list."
    // For PT_PT the dialect rule follows the list instruction after a space; for JA, KO or no
    // register the text is returned unchanged.
    return varietyInstruction(target.register)?.let { "$text $it" } ?: text
  }
}
