/*
 * Builds the system prompts for paragraph translation and glossary preparation from a
 * TranslationTargetLanguage. instructions turns the target's register into an optional style
 * sentence and passes it to instructionsText, which adds the optional parts to a fixed translator
 * brief in a set order. userTurn returns the text unchanged because the language is already named
 * in the instructions. glossaryInstructions asks for one "term = translation" line per term.
 */
package com.bradania.mendeley.translation

/** The translation and glossary prompts, built for the target language. */
object TranslationPrompt {

    /** Appended to the instructions when formulas are masked as placeholders. */
    const val MASKED_INSTRUCTION =
        "Placeholders like ⟦1⟧ stand for formulas: copy each placeholder exactly once, unchanged, " +
            "at the place in your translation where that formula belongs; never drop, alter or invent placeholders."

    fun instructions(
        target: TranslationTargetLanguage,
        glossary: String? = null,
        masked: Boolean = false,
        addendum: String? = null,
    ): String {
        return instructionsText(target.english, registerInstruction(target.register), glossary, masked, addendum)
    }

    /**
     * The when has no else branch, so it covers every Register value; a null register yields null,
     * and instructionsText then adds no register sentence.
     */
    fun registerInstruction(register: TranslationTargetLanguage.Register?): String? = when (register) {
        null -> null
        TranslationTargetLanguage.Register.JA ->
            "Write in the plain academic register (である調), never です・ます."
        TranslationTargetLanguage.Register.KO ->
            "Write in the plain academic register (하다체, sentences ending in -다), never 합니다 or 해요."
    }

    private fun instructionsText(
        targetLanguage: String, register: String?, glossary: String?,
        masked: Boolean, addendum: String?,
    ): String {
        var text =
            "You are a professional translator of academic papers from English to $targetLanguage. " +
            "Translate the user's paragraph into natural, precise $targetLanguage as it would appear in a " +
            "$targetLanguage journal. Keep bracketed citation markers, numbers, variable names, equations " +
            "and proper nouns exactly as they appear in the source; never add markers that are not in the " +
            "source. Words like 'above' and 'below' refer to position in the document, not the page. " +
            "Output only the translation, nothing else."
        // Optional parts join in a fixed order: placeholder rule, register, glossary, addendum.
        // For example, masked with JA and glossary "a = b" yields the brief, " Placeholders…", "
        // Write in the plain…", then "\n\nUse these term translations consistently:\na = b".
        if (masked) text += " $MASKED_INSTRUCTION"
        if (register != null) text += " $register"
        // A null or empty glossary adds nothing, so the prompt never ends with an empty glossary
        // heading.
        if (!glossary.isNullOrEmpty()) text += "\n\nUse these term translations consistently:\n$glossary"
        // The addendum always comes last, after the glossary.
        if (!addendum.isNullOrEmpty()) text += "\n\n$addendum"
        return text
    }

    /**
     * The user turn of a translation request: the prepared text itself, since [instructions] already
     * name the [target].
     */
    @Suppress("UNUSED_PARAMETER")
    fun userTurn(text: String, target: TranslationTargetLanguage): String = text

    fun glossaryInstructions(target: TranslationTargetLanguage): String =
        "You prepare a glossary for translating an academic paper from English to " +
            "${target.english}. From the title, headings and opening paragraphs the user gives, list " +
            "the 10 to 20 most important technical terms with the standard ${target.english} translation " +
            "used in ${target.english} journals. One term per line in the form: term = translation. " +
            "Output only the list."
}
