package com.bradania.desktop.handwriting

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Which recognizers to route ink to for the accepted languages, and which of those languages
 * have no engine installed.
 *
 * A language whose engine is not installed goes unrecognized; [missing] lists those languages.
 * Besides the primary engine, only an English engine is taken as a second one.
 */
@StabilityInferred(parameters = 1)
data class RecognizerChoice(
    val primary: InstalledRecognizer?,
    /** The language [primary] is reading. */
    val primaryCode: String?,
    val secondary: InstalledRecognizer?,
    val secondaryCode: String?,
    /** Accepted languages whose dedicated engine is not installed. */
    val missing: List<String>,
) {
    /** The chosen engines, primary first. */
    val recognizers: List<InstalledRecognizer>
        get() = listOfNotNull(primary, secondary)

    /** The languages the chosen engines read, primary first. */
    val codes: List<String>
        get() = listOfNotNull(primaryCode, secondaryCode)

    companion object {
        fun choose(
            installed: List<InstalledRecognizer>,
            /** The user's accepted languages, in order of preference. */
            candidates: List<String>,
            /** How many of [candidates] are checked for a missing engine. */
            ownLanguages: Int = 2,
        ): RecognizerChoice {
            // Engines with no languages are dropped up front, so they are never chosen and never
            // satisfy a language.
            val text = installed.filter { it.readsText }

            // Each accepted language routes to the first text engine that reads it; an engine
            // serves only the first language that picked it.
            val chosen = candidates.distinct()
                .mapNotNull { code -> forLanguage(text, code)?.let { code to it } }
                .distinctBy { it.second.index }
            // Empty or unmatched candidates leave primary null, and then secondary is null too.
            val primary = chosen.firstOrNull()
            // Only English is taken as a second engine.
            val secondary = chosen.drop(1).firstOrNull { it.first == "en" }

            // This is computed from the raw list rather than from chosen, so a language whose
            // engine was taken by an earlier language is not reported.
            val missing = candidates.distinct()
                // Only the first [ownLanguages] languages are reported; English never is.
                .take(ownLanguages)
                .filter { it != "en" && forLanguage(text, it) == null }

            return RecognizerChoice(
                primary = primary?.second,
                primaryCode = primary?.first,
                secondary = secondary?.second,
                secondaryCode = secondary?.first,
                missing = missing,
            )
        }

        /** The engine whose primary language matches [code], matched by primary so dialects agree. */
        private fun forLanguage(text: List<InstalledRecognizer>, code: String): InstalledRecognizer? {
            // A code WindowsLanguages cannot map has no engine, so it is reported as missing
            // unless it is English or outside the checked ones.
            val primary = WindowsLanguages.primaryIdOf(code) ?: return null
            // The low ten bits of a language id are its primary language, so any sublanguage of
            // the engine matches; with several matches the earliest installed engine wins.
            return text.firstOrNull { recognizer ->
                recognizer.languages.any { (it and 0x3ff) == primary }
            }
        }
    }
}
