/*
 * Writes a citation key in one of four forms, optionally with a locator, and remembers which form
 * the user chose. The companion seeds a shared state holder from the stored form name once,
 * falling back to PANDOC, and choose updates that state and saves the name back.
 */
package com.bradania.desktop.cite

import android.content.SharedPreferences

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * How a citation key is written out.
 *
 * The chosen form is kept in preferences, so it survives a restart.
 */
enum class CitationKeyForm(val labelKey: String) {
    PANDOC("cite.form.pandoc"),
    AT("cite.form.at"),
    LATEX("cite.form.latex"),
    BARE("cite.form.bare");

    fun wrap(key: String): String = when (this) {
        PANDOC -> "[@$key]"
        AT -> "@$key"
        LATEX -> "\\cite{$key}"
        BARE -> key
    }

    /** With a locator: `[@key, p. 57]`, `\cite[p.~57]{key}`. */
    fun wrap(key: String, locator: String?): String {
        // A null or blank locator falls back to the plain form, so PANDOC gives "[@key]".
        if (locator.isNullOrBlank()) return wrap(key)
        return when (this) {
            PANDOC -> "[@$key, $locator]"
            AT -> "@$key [$locator]"
            // "p. 57" becomes "p.~57", giving \cite[p.~57]{key}.
            LATEX -> "\\cite[${locator.replace(". ", ".~")}]{$key}"
            BARE -> "$key, $locator"
        }
    }

    companion object {
        private const val PREFS = "desktop_cite"
        private const val KEY = "key_form"

        private val prefs: SharedPreferences? by lazy {
            // Any exception leaves prefs null, and the ?. calls then skip both loading and saving.
            runCatching { DesktopPlatform.context.getSharedPreferences(PREFS, 0) }.getOrNull()
        }

        private val currentState = singletonStateOf(
            runCatching { valueOf(prefs?.getString(KEY, null) ?: "") }.getOrDefault(PANDOC),
        )
        var current: CitationKeyForm
            get() = currentState.value
            private set(value) { currentState.value = value }

        fun choose(form: CitationKeyForm) {
            // Only an actual change is reported.
            if (form != current) Analytics.settingChanged(Analytics.Setting.CITATION_KEY_FORM, form.name.lowercase())
            current = form
            prefs?.edit()?.putString(KEY, form.name)?.apply()
        }
    }
}
