/*
 * Formats a citation key as text for a chosen kind of document and remembers the chosen form
 * across runs. wrap builds the string, with or without a page locator. The companion holds the
 * choice as Compose state, loads it once from the desktop_cite preferences and writes it back in
 * choose.
 */
package com.bradania.desktop.cite

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.observability.Analytics

import java.util.Locale

/**
 * How a citation key is wrapped for the target document's flavour. A remembered preference
 * ([current], SharedPreferences-persisted). Defaults to [PANDOC] `[@key]`.
 */
enum class CitationKeyForm(val labelKey: String) {
    /** Pandoc: `[@key]`. */
    PANDOC("cite.form.pandoc"),

    /** `@key` inline, no brackets. */
    AT("cite.form.at"),

    /** LaTeX: `\cite{key}`. */
    LATEX("cite.form.latex"),

    /** The bare key — nothing but the key. */
    BARE("cite.form.bare");

    /** Wrap a single [key] in this form. */
    fun wrap(key: String): String = when (this) {
        // For the key smith2020, PANDOC gives [@smith2020], AT gives @smith2020, LATEX gives
        // \cite{smith2020} and BARE gives smith2020.
        PANDOC -> "[@$key]"
        AT -> "@$key"
        LATEX -> "\\cite{$key}"
        BARE -> key
    }

    /**
     * Wrap [key] with an optional [locator]: pandoc `[@key, loc]`; `@key [loc]`; latex
     * `\cite[loc]{key}` (non-breaking space after the dot); bare `key, loc`. Blank locator
     * collapses to [wrap].
     */
    fun wrap(key: String, locator: String?): String {
        // Null, empty and whitespace-only locators all give the plain form, e.g. PANDOC gives
        // "[@key]" rather than "[@key, ]".
        if (locator.isNullOrBlank()) return wrap(key)
        // Apart from LaTeX, the locator is inserted unchanged; for example, AT with "p. 12" gives
        // "@key [p. 12]".
        return when (this) {
            PANDOC -> "[@$key, $locator]"
            AT -> "@$key [$locator]"
            // Example: "p. 12" becomes "\cite[p.~12]{key}", so the page number stays on the same
            // line as its abbreviation.
            LATEX -> "\\cite[${locator.replace(". ", ".~")}]{$key}"
            BARE -> "$key, $locator"
        }
    }

    companion object {
        /**
         * The same file name that CitationStylePreference opens; this form is stored under its own
         * key_form entry.
         */
        private const val PREFS = "desktop_cite"
        private const val KEY = "key_form"
        /**
         * Null when the platform context cannot provide preferences; every read and write then
         * falls back to defaults and nothing is persisted.
         */
        private val prefs by lazy {
            runCatching {
                DesktopPlatform.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }.getOrNull()
        }

        /** The remembered preference. Compose-observable so the picker chip updates the moment it's chosen. */
        var current: CitationKeyForm by mutableStateOf(
            runCatching {
                // A missing, empty or unknown stored name makes valueOf throw, which falls back to
                // PANDOC.
                valueOf(prefs?.getString(KEY, null).orEmpty())
            }.getOrDefault(PANDOC),
        )
            /**
             * Only choose changes it, so the in-memory value and the stored one stay in step.
             */
            private set

        /** Change (and persist) the remembered key form. */
        fun choose(form: CitationKeyForm) {
            // Re-choosing the current form still persists it but records no setting change.
            if (form != current) {
                Analytics.settingChanged(
                    Analytics.Setting.CITATION_KEY_FORM,
                    form.name.lowercase(Locale.ROOT),
                )
            }
            // Updated before persisting, so the choice holds for this run even when preferences
            // could not be opened.
            current = form
            // Stores the enum name, so renaming a constant makes the saved choice unreadable and
            // it falls back to PANDOC.
            prefs?.edit()?.putString(KEY, form.name)?.apply()
        }
    }
}
