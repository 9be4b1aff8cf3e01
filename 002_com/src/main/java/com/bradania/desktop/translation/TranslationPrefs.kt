/*
 * Keeps three reading-translation switches as Compose state, each seeded from the "translation"
 * shared preferences and defaulting to true, and writes every change back.
 */
package com.bradania.desktop.translation

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.ui.singletonStateOf

object TranslationPrefs {
    // The model itself is chosen in [TranslationModelStore]; these are the two
    // reading-translation switches.
    private val prefs by lazy { DesktopPlatform.context.getSharedPreferences("translation", Context.MODE_PRIVATE) }

    /**
     * The setters are private, so writes go through the update functions below, which keep the
     * state and its stored key together.
     */
    var readingOn by singletonStateOf(prefs.getBoolean("readingTranslation.on", true)); private set
    var prefetchOpenDocument by singletonStateOf(prefs.getBoolean("readingTranslation.prefetch.open", true)); private set
    var sharesToLibrary by singletonStateOf(prefs.getBoolean("readingTranslation.sharesToLibrary", true)); private set

    /**
     * The state changes first; apply() then stores the value asynchronously, so readers see the
     * new value at once.
     */
    fun updateReadingOn(value: Boolean) { readingOn = value; prefs.edit().putBoolean("readingTranslation.on", value).apply() }
    fun updatePrefetchOpenDocument(value: Boolean) { prefetchOpenDocument = value; prefs.edit().putBoolean("readingTranslation.prefetch.open", value).apply() }
    fun updateSharesToLibrary(value: Boolean) { sharesToLibrary = value; prefs.edit().putBoolean("readingTranslation.sharesToLibrary", value).apply() }
}
