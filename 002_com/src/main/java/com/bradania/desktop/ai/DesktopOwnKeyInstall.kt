/*
 * Builds the app's own-key connection from stored preferences and installs it, together with a
 * region check fed from the default locales, system properties, environment variables and the OS.
 * One preferences object backs both the plain settings and the sealed secrets, so both read and
 * write the same file.
 */
package com.bradania.desktop.ai

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyPrefs
import com.bradania.zotero.ai.OwnKeySecrets
import com.bradania.zotero.ai.OwnKeySettings
import java.util.Locale

/**
 * The desktop's own-key connection: the settings saved in the `ai_own_key` preferences (the keys
 * themselves sealed), with the local regional hints as the mainland signal.
 */
object DesktopOwnKey {
    private const val PREFS = "ai_own_key"

    /** Installs the saved connection as the app's [OwnKey]; called once at startup. */
    fun install() {
        val prefs = OwnKeyPrefs.Shared(DesktopPlatform.context.getSharedPreferences(PREFS, 0))
        // mainland is passed as a function reference, not called, so the regional hints are read
        // only when OwnKeySettings invokes it.
        OwnKey.install(OwnKeySettings(prefs, OwnKeySecrets.Sealed(prefs), mainlandSignal = ::mainland))
    }

    /** Whether any local regional hint names mainland China. */
    private fun mainland(): Boolean =
        MainlandSignals.regions(
            listOf(Locale.getDefault(), Locale.getDefault(Locale.Category.FORMAT)),
            System::getProperty,
            System::getenv,
            DesktopPlatform.os,
            { null },
        ).any { it.equals("CN", ignoreCase = true) }
}
