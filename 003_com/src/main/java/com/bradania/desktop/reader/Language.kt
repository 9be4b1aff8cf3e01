/*
 * Answers the reader's language questions from the stored preference: which language is current,
 * and for the two Chinese scripts, which script to switch to.
 */
package com.bradania.desktop.reader

import com.bradania.desktop.i18n.AppLanguage
import com.bradania.mendeley.ui.AppPrefs

/** The UI language as the reader's controls see it. */
internal object Language {
    /** The language the user picked ([AppPrefs.language]); [AppLanguage.SYSTEM] when none. */
    val current: AppLanguage get() = AppPrefs.language
}

/**
 * Whether this language is written in two scripts the user picks between: Chinese, simplified
 * (简体) or traditional (繁體), the one pair of [AppLanguage] entries that differ only by script.
 */
internal val AppLanguage.usesIbmMode: Boolean get() = otherScript != null

/** The same language in its other script, or null for a language written in one. */
internal val AppLanguage.otherScript: AppLanguage?
    get() = when (this) {
        // Each script maps to the other, so applying otherScript twice returns the starting
        // language, and usesIbmMode is true for exactly these two.
        AppLanguage.CHINESE_SIMPLIFIED -> AppLanguage.CHINESE_TRADITIONAL
        AppLanguage.CHINESE_TRADITIONAL -> AppLanguage.CHINESE_SIMPLIFIED
        else -> null
    }
