package com.bradania.mendeley.translation

/**
 * The plan behind the translation retry ladder. Each variant appends its own sentence to the
 * translator prompt ([LADDER]), so a rejected answer is not requested the same way again.
 */
object TranslationRetry {
    /**
     * The shapes a retry can take. [wire] is each variant's external name, kept apart from the enum name.
     */
    enum class Variant(val wire: String) {
        /**
         * Wire names are an external contract; renaming an enum constant must leave these strings
         * unchanged.
         */
        CAREFUL("careful"),
        WITHOUT_GLOSSARY("withoutGlossary"),
        ALTERNATE("alternate"),
        STANDARD("standard"),
    }

    /**
     * The order in which the retry variants are tried.
     */
    val LADDER: List<Variant> = listOf(
        Variant.CAREFUL,
        Variant.WITHOUT_GLOSSARY,
        Variant.ALTERNATE,
        Variant.STANDARD,
    )

    /**
     * How many variants one press may run.
     */
    const val MAX_RUNS_PER_PRESS = 2

    const val CAREFUL_SENTENCE =
        "The reader rejected an earlier translation of this paragraph. Translate it again " +
            "from the source, sentence by sentence, staying close to the source wording; do not omit, " +
            "merge or add anything. Output only the translation."
    const val ALTERNATE_SENTENCE =
        "The reader rejected an earlier translation of this paragraph. Translate it again " +
            "with different sentence structure and word choice, keeping every fact, number and marker " +
            "of the source. Output only the translation."

    /**
     * The sentence appended when plain math is asked for or the input carries math —
     * see [TranslationMathFidelity.carriesMath].
     */
    const val PLAIN_MATH_SENTENCE =
        "Write every formula, symbol and variable name as plain text, character for character as in " +
            "the source. Never use LaTeX: no $, no backslash commands."

    /**
     * `sentence` joined with the plain-math rule for [input], or null when there is neither.
     * The rule applies when [plainMath] is set or [input] carries math.
     */
    fun addendum(sentence: String?, input: String, plainMath: Boolean = false): String? {
        // The math rule is added on its own even when the variant brings no sentence, so STANDARD
        // can still send an addendum.
        val rule = PLAIN_MATH_SENTENCE.takeIf {
            plainMath || TranslationMathFidelity.carriesMath(input)
        }
        val parts = listOfNotNull(sentence, rule)
        // The variant sentence comes first, then the math rule, joined by one space.
        return if (parts.isEmpty()) null else parts.joinToString(" ")
    }

    /**
     * WITHOUT_GLOSSARY reuses the careful sentence; it differs from CAREFUL only through
     * usesGlossary.
     */
    fun addendum(variant: Variant): String? = when (variant) {
        Variant.CAREFUL, Variant.WITHOUT_GLOSSARY -> CAREFUL_SENTENCE
        Variant.ALTERNATE -> ALTERNATE_SENTENCE
        // With no math in play, the STANDARD retry is sent with the plain prompt.
        Variant.STANDARD -> null // the standard variant adds nothing to the prompt
    }

    /**
     * Only the WITHOUT_GLOSSARY variant turns the glossary off.
     */
    fun usesGlossary(variant: Variant): Boolean =
        variant != Variant.WITHOUT_GLOSSARY
}
