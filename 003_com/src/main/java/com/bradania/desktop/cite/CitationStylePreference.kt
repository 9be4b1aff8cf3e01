package com.bradania.desktop.cite

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.cite.styles.CitationStyle
import com.bradania.mendeley.observability.Analytics

/**
 * The app-preference side of citation formatting: which [CitationStyle] to render
 * in, and whether to keep `@key` citations in the exported markdown rather than
 * converting them to formatted references. Persisted in its own small store and
 * observed reactively as an in-process singleton.
 */
internal object CitationStylePreference {

    /** The store and keys this holds. */
    private const val PREFS = "desktop_cite"
    private const val STYLE = "bradania.citationStyle"
    private const val KEEP_KEYS = "bradania.citationKeepKeysInMarkdown"

    /**
     * The open store, or null if it couldn't be opened.
     */
    private val prefs: SharedPreferences? by lazy {
        // Any failure opening the store leaves it null, so every read falls back to defaults and
        // every write becomes a no-op instead of throwing.
        try {
            DesktopPlatform.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The style citations format in, read once from storage with the default as the
     * fallback. In-process source of truth that reactive observers track.
     */
    var current: CitationStyle by mutableStateOf(
        CitationStyle.fromId(
            try { prefs?.getString(STYLE, null) } catch (e: Throwable) { null },
        ) ?: CitationStyle.DEFAULT,
    )
        /**
         * Outside code changes the style only through choose, which keeps the live state and the
         * store in step.
         */
        private set

    /**
     * Whether an export keeps `@key` citations as `@key` (true) or converts each
     * to its formatted reference text (false, the default).
     */
    var keepKeysInMarkdown: Boolean by mutableStateOf(
        try { prefs?.getBoolean(KEEP_KEYS, false) } catch (e: Throwable) { null } ?: false,
    )
        private set

    /**
     * Persist a citation-style choice and update the live state reactive observers
     * track. A change fires `settingChanged(CITATION_STYLE, id)`; an unchanged
     * choice doesn't fire.
     */
    fun choose(style: CitationStyle) {
        // The comparison runs before the assignment below; moving it after would make every call
        // look unchanged and never fire the event.
        if (style != current) {
            Analytics.settingChanged(Analytics.Setting.CITATION_STYLE, style.id)
        }
        current = style
        // The in-memory value changes even when the store is null, so a choice still holds for
        // this process but is lost on restart.
        prefs?.edit()?.putString(STYLE, style.id)?.apply()
    }

    /**
     * Persist whether an export keeps citation keys, updating in-process state and
     * store together.
     */
    fun chooseKeepKeysInMarkdown(keep: Boolean) {
        keepKeysInMarkdown = keep
        // apply writes asynchronously, so the live state leads the stored value until the write
        // completes.
        prefs?.edit()?.putBoolean(KEEP_KEYS, keep)?.apply()
    }
}
