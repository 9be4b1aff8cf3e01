/*
 * Holds the desktop's citation settings as Compose-observable state backed by one preferences
 * file. Every setter follows the same order: update the state, then persist, so a null prefs only
 * skips the write. Only style and copy format changes are reported to Analytics, and only when the
 * value differs.
 */
package com.bradania.desktop.cite

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.mendeley.export.CopyFormat
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * The process-wide citation choices on the desktop: the [CitationStyle], whether citation keys are kept
 * in Markdown, whether paragraph links are added, whether the paragraph-link notice has been shown, and
 * the [CopyFormat].
 *
 * Each value is observable state, read once from [SharedPreferences] (`desktop_cite`) when the object is
 * first used, and written back with `apply` whenever it is chosen.
 */
object CitationStylePreference {

    /**
     * CitationKeyForm opens the same file name; the keys here all start with "bradania.", so they
     * do not clash with its key_form entry.
     */
    private const val PREFS = "desktop_cite"
    private const val STYLE = "bradania.citationStyle"
    private const val KEEP_KEYS = "bradania.citationKeepKeysInMarkdown"
    private const val PARAGRAPH_LINKS = "bradania.paragraphLinks"
    // Whether the paragraph-link notice has already been shown.
    private const val PARAGRAPH_LINK_NOTICE_SHOWN = "bradania.paragraphLinks.noticeShown"

    // Opened once; a failure to open leaves it null, and nothing is then read or persisted.
    private val prefs: SharedPreferences? by lazy {
        // Any exception from the platform context or from opening the file is swallowed here, so
        // the object still initializes with every value at its default.
        runCatching { DesktopPlatform.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }.getOrNull()
    }

    /**
     * An unknown or missing style id falls back to CitationStyle.DEFAULT rather than failing.
     */
    var current by singletonStateOf(
        CitationStyle.fromId(runCatching { prefs?.getString(STYLE, null) }.getOrNull()) ?: CitationStyle.DEFAULT,
    ); private set
    /**
     * Keeping keys in Markdown is off unless it is stored as on; a failed read also gives false.
     */
    var keepKeysInMarkdown by singletonStateOf(runCatching { prefs?.getBoolean(KEEP_KEYS, false) }.getOrNull() ?: false); private set
    /**
     * Paragraph links default to on, unlike the other flags, both when the key is absent and when
     * reading fails.
     */
    var addsParagraphLinks by singletonStateOf(runCatching { prefs?.getBoolean(PARAGRAPH_LINKS, true) }.getOrNull() ?: true); private set
    /**
     * Starts false until markParagraphLinkNoticeShown records otherwise.
     */
    var paragraphLinkNoticeShown by singletonStateOf(runCatching { prefs?.getBoolean(PARAGRAPH_LINK_NOTICE_SHOWN, false) }.getOrNull() ?: false); private set

    // How a reference is copied; stored in the same `desktop_cite` file as the style.
    var copyFormat by singletonStateOf(
        CopyFormat.of(runCatching { prefs?.getString("bradania.copyFormat", null) }.getOrNull()),
    ); private set

    fun choose(style: CitationStyle) {
        // Reported only when the style actually changes.
        if (style != current) Analytics.settingChanged(Analytics.Setting.CITATION_STYLE, style.id)
        current = style
        // The in-memory value is set before persisting, so the choice holds for this process even
        // when prefs is null.
        prefs?.edit()?.putString(STYLE, style.id)?.apply()
    }

    /**
     * Unlike choose, this reports nothing to Analytics, even when the value changes.
     */
    fun chooseKeepKeysInMarkdown(keep: Boolean) {
        keepKeysInMarkdown = keep
        prefs?.edit()?.putBoolean(KEEP_KEYS, keep)?.apply()
    }

    /**
     * Like chooseKeepKeysInMarkdown, this reports nothing to Analytics.
     */
    fun chooseAddsParagraphLinks(adds: Boolean) {
        addsParagraphLinks = adds
        prefs?.edit()?.putBoolean(PARAGRAPH_LINKS, adds)?.apply()
    }

    /** Same gating as [choose]: reported only when the format actually changes. */
    fun chooseCopyFormat(format: CopyFormat) {
        // The comparison runs before the assignment; after it the two would always be equal and
        // nothing would be reported.
        if (format != copyFormat) Analytics.settingChanged(Analytics.Setting.COPY_FORMAT, format.id)
        copyFormat = format
        // This key string must match the one the copyFormat initializer reads, or the saved format
        // is never found again.
        prefs?.edit()?.putString("bradania.copyFormat", format.id)?.apply()
    }

    /** Records whether the paragraph-link notice has been shown; re-writing the same value is harmless. */
    fun markParagraphLinkNoticeShown(shown: Boolean = true) {
        // CopyWithCitation.notice calls this on the first linked copy; passing false lets the
        // notice appear again.
        paragraphLinkNoticeShown = shown
        prefs?.edit()?.putBoolean(PARAGRAPH_LINK_NOTICE_SHOWN, shown)?.apply()
    }
}
