/*
 * Keeps three reading-translation switches as Compose state backed by a private SharedPreferences
 * file, so composables that read them recompose when they change. Each update method sets the
 * state first, then saves the same value under its key.
 */
package com.bradania.desktop.translation

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.bradania.desktop.platform.DesktopPlatform

/** Reading-translation settings held as Compose state and persisted in SharedPreferences. */
object TranslationPrefs {
    private const val FILE = "translation"
    /**
     * Object initialization reads this immediately through the state fields below, so
     * DesktopPlatform.context must be set before TranslationPrefs is first touched.
     */
    private val prefs by lazy { DesktopPlatform.context.getSharedPreferences(FILE, Context.MODE_PRIVATE) }

    private const val READING_ON = "readingTranslation.on"
    private const val PREFETCH_OPEN = "readingTranslation.prefetch.open"
    private const val SHARES_TO_LIBRARY = "readingTranslation.sharesToLibrary"

    /**
     * Read once at startup; a missing key yields true, so every switch starts on.
     */
    private val readingOnState = mutableStateOf(prefs.getBoolean(READING_ON, true))
    val readingOn by readingOnState

    private val prefetchOpenDocumentState = mutableStateOf(prefs.getBoolean(PREFETCH_OPEN, true))
    val prefetchOpenDocument by prefetchOpenDocumentState

    private val sharesToLibraryState = mutableStateOf(prefs.getBoolean(SHARES_TO_LIBRARY, true))
    val sharesToLibrary by sharesToLibraryState

    fun updateReadingOn(value: Boolean) {
        readingOnState.value = value
        // apply() writes in the background, while the state above already shows the new value.
        prefs.edit().putBoolean(READING_ON, value).apply()
    }

    fun updatePrefetchOpenDocument(value: Boolean) {
        prefetchOpenDocumentState.value = value
        prefs.edit().putBoolean(PREFETCH_OPEN, value).apply()
    }

    fun updateSharesToLibrary(value: Boolean) {
        sharesToLibraryState.value = value
        prefs.edit().putBoolean(SHARES_TO_LIBRARY, value).apply()
    }
}
