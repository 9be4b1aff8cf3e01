/*
 * Keeps the pen's colour and width as indices into fixed lists, restoring saved choices from
 * private preferences the first time either is read or selected. Getters and selectors call load()
 * first, so saved values are applied before anything is returned or overwritten. Selecting clamps
 * the index, updates snapshot state and writes the entry's key back.
 */
package com.bradania.desktop.reader

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.ink.wireColor

/**
 * The pen's colour and width, shared by everything that draws ink.
 *
 * Held in snapshot state so a menu bound to it repaints when the choice moves, and saved to
 * preferences.
 */
object InkPen {
    class Ink(val key: String, val argb: Int) {
        /** The colour in its wire form. */
        val wire: String get() = wireColor(argb)
    }

    class Weight(val key: String, val points: Float)

    val COLORS = listOf(
        Ink("black", 0xFF212126.toInt()),
        Ink("red", 0xFFD92929.toInt()),
        Ink("blue", 0xFF1A66D9.toInt()),
        Ink("green", 0xFF1C8C47.toInt()),
        Ink("orange", 0xFFE67D0D.toInt()),
    )

    /** Stroke widths in points. */
    val WIDTHS = listOf(Weight("thin", 1.5f), Weight("medium", 3f), Weight("thick", 6f))

    private const val PREFS = "desktop_pen"
    private const val KEY_COLOR = "color"
    private const val KEY_WIDTH = "width"

    /**
     * If the context or preferences call throws, this is null; defaults then stay and nothing is
     * saved.
     */
    private val prefs by lazy {
        runCatching { DesktopPlatform.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }.getOrNull()
    }

    /**
     * Set before reading preferences, so load() does its work at most once, even when preferences
     * are missing.
     */
    private var loaded = false
    private var colorState by mutableIntStateOf(1)
    private var widthState by mutableIntStateOf(1)

    private fun load() {
        if (loaded) return
        loaded = true
        val saved = prefs ?: return
        // A missing or unknown saved key gives -1, which falls back to index 1 (red); widths
        // likewise fall back to medium.
        colorState = COLORS.indexOfFirst { it.key == saved.getString(KEY_COLOR, null) }
            .takeIf { it >= 0 } ?: 1
        widthState = WIDTHS.indexOfFirst { it.key == saved.getString(KEY_WIDTH, null) }
            .takeIf { it >= 0 } ?: 1
    }

    val colorIndex: Int get() { load(); return colorState }
    val widthIndex: Int get() { load(); return widthState }
    val color: Ink get() = COLORS[colorIndex]
    val width: Weight get() = WIDTHS[widthIndex]

    fun selectColor(index: Int) {
        load()
        // Out-of-range indices are clamped: 9 becomes 4 (orange) and -1 becomes 0 (black).
        colorState = index.coerceIn(COLORS.indices)
        prefs?.edit()?.putString(KEY_COLOR, COLORS[colorState].key)?.apply()
    }

    fun selectWidth(index: Int) {
        load()
        widthState = index.coerceIn(WIDTHS.indices)
        prefs?.edit()?.putString(KEY_WIDTH, WIDTHS[widthState].key)?.apply()
    }
}
