/*
 * Builds the OCR rows of the self-check as label and text pairs. Availability is asked with
 * refresh set, and each availability case maps to one row. Only a ready engine gets a second row,
 * which comes from OcrLanguagePlan comparing the wanted locales with the installed ones: an
 * unusable plan reports FAILED, a plan with nothing missing reports ok, and otherwise the missing
 * locales are listed.
 */
package com.bradania.desktop.ocr

import java.util.Locale

/**
 * The self-check's OCR lines: what [TextRecognitionEngine.availability] answers when asked afresh,
 * and, for a ready engine, which of the [wanted] languages it can read.
 */
object OcrProbe {
    fun lines(engine: TextRecognitionEngine, wanted: List<Locale>): List<Pair<String, String>> =
        when (val availability = engine.availability(refresh = true)) {
            OcrAvailability.NotWindows -> listOf("ocr" to "not on this platform")
            is OcrAvailability.Unavailable ->
                listOf("ocr" to "FAILED ${availability.reason.name.lowercase()}: ${availability.detail}")
            is OcrAvailability.Available -> {
                val plan = OcrLanguagePlan.choose(wanted, availability.languages)
                listOf(
                    "ocr" to "ready (${availability.binding}), ${availability.languages.size} languages, " +
                        "images up to ${availability.maxImageDimension} px",
                    "ocr languages" to when {
                        // The failure text lists the wanted locales as language tags, not the
                        // installed ones.
                        !plan.usable -> "FAILED: none of ${wanted.joinToString { it.toLanguageTag() }} installed"
                        plan.missing.isEmpty() -> "ok"
                        else -> "missing ${plan.missing.joinToString { it.toLanguageTag() }}"
                    },
                )
            }
        }
}
