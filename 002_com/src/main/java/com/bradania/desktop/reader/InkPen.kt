package com.bradania.desktop.reader

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.ink.wireColor
import com.bradania.zotero.ui.singletonIntStateOf

/**
 * The pen the inline reader writes with: a colour and a stroke weight, chosen
 * once and carried across every newly inked stroke.
 */
internal object InkPen {

    /** A colour the pen writes in: its stored key, and the ARGB it shows. */
    class Ink(val key: String, val argb: Int) {
        /** The colour in its stored wire form. */
        val wire: String get() = wireColor(argb)
    }

    /** A stroke weight in points, keyed for storage. */
    class Weight(val key: String, val points: Float)

    /**
     * Order is the index space for colorIndex and the stored key is what persists, so keys must
     * stay stable while positions may move; the default colour is index 1, red.
     */
    val COLORS: List<Ink> = listOf(
        Ink("black", 0xFF212126.toInt()),
        Ink("red", 0xFFD92929.toInt()),
        Ink("blue", 0xFF1A66D9.toInt()),
        Ink("green", 0xFF1C8C47.toInt()),
        Ink("orange", 0xFFE67D0D.toInt()),
    )

    /**
     * Ordered thin to thick; selectWidth clamps any index into this list and the key, not the
     * position, is stored.
     */
    val WIDTHS: List<Weight> = listOf(
        Weight("extraFine", 0.9f),
        Weight("thin", 1.5f),
        Weight("medium", 3f),
        Weight("thick", 6f),
    )

    /** Index of the "medium" weight, used when no width is stored. */
    val DEFAULT_WIDTH: Int = WIDTHS.indexOfFirst { it.key == "medium" }

    private const val PREFS = "desktop_pen"
    private const val KEY_COLOR = "color"
    private const val KEY_WIDTH = "width"

    // The choice survives relaunch. Missing or unknown values fall back to
    // the defaults; without preferences the pen just isn't persisted.
    private val prefs by lazy {
        // Any failure reaching the platform context yields null, so every read and write below
        // quietly skips persistence.
        runCatching { DesktopPlatform.context.getSharedPreferences(PREFS, 0) }.getOrNull()
    }
    private var loaded = false

    private var colorState by singletonIntStateOf(1)
    private var widthState by singletonIntStateOf(DEFAULT_WIDTH)

    private fun load() {
        if (loaded) return
        // Set before reading so the defaults hold and no reload is tried even when preferences are
        // missing.
        loaded = true
        val p = prefs ?: return
        // A missing or unrecognised stored key falls back to index 1, not to the first colour.
        colorState = COLORS.indices.firstOrNull { COLORS[it].key == p.getString(KEY_COLOR, null) } ?: 1
        widthState = widthIndexOf(p.getString(KEY_WIDTH, null))
    }

    fun widthIndexOf(key: String?): Int =
        WIDTHS.indices.firstOrNull { WIDTHS[it].key == key } ?: DEFAULT_WIDTH

    /**
     * Loads lazily on first read, so stored choices apply before any stroke uses them.
     */
    val colorIndex: Int get() { load(); return colorState }
    val widthIndex: Int get() { load(); return widthState }

    val color: Ink get() = COLORS[colorIndex]
    val width: Weight get() = WIDTHS[widthIndex]

    fun selectColor(index: Int) {
        load()
        // Out-of-range indices are clamped rather than rejected: -3 picks black, 99 picks orange.
        colorState = index.coerceIn(COLORS.indices)
        prefs?.edit()?.putString(KEY_COLOR, COLORS[colorState].key)?.apply()
    }

    fun selectWidth(index: Int) {
        load()
        widthState = index.coerceIn(WIDTHS.indices)
        prefs?.edit()?.putString(KEY_WIDTH, WIDTHS[widthState].key)?.apply()
    }
}
