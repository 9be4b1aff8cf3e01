package com.bradania.mendeley.reader

/**
 * The small-screen reader contract, as pure functions.
 *
 * Only windows whose height is below [HEIGHT_DP] get the quieter layout; the
 * check keys on height, not width. In windows of normal height nothing here
 * activates.
 *
 * The rules it encodes:
 *  - the chrome yields: on the low screen the status bar is hidden, so the
 *    column keeps every pixel.
 *  - while reading, the chrome is put away unless it is pinned or TalkBack runs.
 */
object ReaderLowScreen {
    /** Window heights below this count as a small screen. */
    const val HEIGHT_DP = 480f

    /**
     * The strip's share of the reader width, before clamping; at 900 dp it gives 306 dp.
     */
    const val STICKY_STRIP_FRACTION = 0.34f
    /**
     * The strip's narrowest width, though half the reader still caps it.
     */
    const val STICKY_STRIP_MIN_DP = 260f
    /**
     * The strip's widest width; at 1200 dp the third (408) is cut to 320.
     */
    const val STICKY_STRIP_MAX_DP = 320f
    /**
     * Not used by any function shown here.
     */
    const val STICKY_STRIP_TITLE_DP = 40f

    /**
     * A zero or negative height counts as not low, so an unmeasured window keeps the normal
     * layout.
     */
    fun isLow(windowHeightDp: Float): Boolean = windowHeightDp > 0f && windowHeightDp < HEIGHT_DP

    /**
     * Width of the sticky one-pane strip on a low screen: about a third of the
     * reader width, clamped between [STICKY_STRIP_MIN_DP] and
     * [STICKY_STRIP_MAX_DP] and never wider than half the reader. Null when the
     * screen is not low or the reader has no width.
     */
    fun stickyStripWidth(isLow: Boolean, readerWidthDp: Float): Float? {
        // A reader of zero width yields null rather than a zero-width strip.
        if (!isLow || readerWidthDp <= 0f) return null
        val width = Math.round(readerWidthDp * STICKY_STRIP_FRACTION).toFloat()
        // The half-width cap is applied last, so it beats the minimum: at 400 dp the third is 136,
        // raised to 260, then cut to 200.
        return minOf(maxOf(width, STICKY_STRIP_MIN_DP), minOf(STICKY_STRIP_MAX_DP, readerWidthDp / 2f))
    }

    /** On the sticky strip only the last opened panel is shown. */
    fun <T> shownStickyPanels(open: List<T>, inStrip: Boolean): List<T> = when {
        // An empty list stays empty, since there is no last panel to keep.
        !inStrip || open.isEmpty() -> open
        else -> listOf(open.last())
    }

    /** The side margin yields to the sticky strip when a strip is shown and notes are open. */
    fun marginYieldsToStickyStrip(stripWidthDp: Float?, notesOpen: Boolean): Boolean =
        stripWidthDp != null && notesOpen

    // ── The column ─────────────────────────────────────────────────────────────
    // ── The recede (in-review only) ────────────────────────────────────────────

    /**
     * Whether the chrome is put away: only on a low screen, when it is not
     * already hidden, not pinned and TalkBack is not running.
     */
    fun putsChromeAway(
        reading: Reading,
        isLow: Boolean,
        chromeHidden: Boolean,
        pinned: Boolean,
        talkBackRunning: Boolean,
    ): Boolean = isLow && !chromeHidden && !pinned && !talkBackRunning

    /**
     * The answer from putsChromeAway does not depend on which Reading value is passed.
     */
    enum class Reading { SCROLL, SELECTION }

    /** A clean reading screen is used when preferred or on a low screen. */
    fun readingCleanScreen(preference: Boolean, isLow: Boolean): Boolean = preference || isLow

    // ── Menus on a short screen ────────────────────────────────────────────────

    /**
     * Whether the menu's titles stay visible beside their dots. A short screen
     * shows none, unless TalkBack is running.
     */
    fun menuShowsTitles(isLow: Boolean, talkBackRunning: Boolean): Boolean =
        !isLow || talkBackRunning

    /** The colour dot's edge: 20 dp on a short screen, 26 dp elsewhere. */
    fun colorDotDp(isLow: Boolean): Float = if (isLow) 20f else 26f

    // ── Where a menu speaks from — on any width ────────────────────────────────

    /** The selection edge a menu anchors to. */
    enum class MenuEdge { TOP, BOTTOM }

    /**
     * Picks the edge for the selection menu: the preferred edge if it has
     * [LOW_MENU_BAND_DP] of room, else the other edge if that one has, else the
     * edge with more room. Without a selection or area the preference stands.
     */
    fun menuEdge(
        selectionTopDp: Float?,
        selectionBottomDp: Float?,
        areaHeightDp: Float,
        preferred: MenuEdge,
    ): MenuEdge {
        // A missing selection edge or an empty area leaves nothing to measure, so the preference
        // stands.
        if (selectionTopDp == null || selectionBottomDp == null || areaHeightDp <= 0f) return preferred
        val band = LOW_MENU_BAND_DP
        val clearAtTop = selectionTopDp >= band
        // With a 600 dp area, a selection ending at 536 dp or higher still clears the bottom band.
        val clearAtBottom = selectionBottomDp <= areaHeightDp - band
        return when {
            // The preference survives when it still fits the selection.
            preferred == MenuEdge.TOP && clearAtTop -> MenuEdge.TOP
            preferred == MenuEdge.BOTTOM && clearAtBottom -> MenuEdge.BOTTOM
            // The other edge if that one fits…
            clearAtTop -> MenuEdge.TOP
            // Reached only when the preferred edge has no room and the other one does.
            clearAtBottom -> MenuEdge.BOTTOM
            // …otherwise where there is more room; ties answer TOP.
            selectionTopDp >= areaHeightDp - selectionBottomDp -> MenuEdge.TOP
            else -> MenuEdge.BOTTOM
        }
    }

    // ── The sync line — only when something is being said ──────────────────────

    const val SYNC_LINE_MS = 4000L

    /**
     * On a short screen the sync line stays only while a sync runs, retries or
     * has failed loudly; elsewhere it always stays.
     */
    fun syncLineStays(isLow: Boolean, running: Boolean, retrying: Boolean, failedLoudly: Boolean): Boolean =
        !isLow || running || retrying || failedLoudly

    /** The room a menu needs clear at the top or bottom edge of the area. */
    const val LOW_MENU_BAND_DP = 64f

    // ── The projector ──────────────────────────────────────────────────────────
    /** The discs' inward inset on a short screen. */
    const val DISC_EDGE_INSET_DP = 4f

    /** The disc tap target: 44 dp on a short screen or a compact width, 52 dp otherwise. */
    fun discTapSize(isLow: Boolean, compactWidth: Boolean): Float =
        if (!isLow && !compactWidth) 52f else 44f

    /** The disc glyph: 30 dp on a short screen, otherwise the size of its tap target. */
    fun discGlyphSize(isLow: Boolean, compactWidth: Boolean): Float =
        if (isLow) 30f else discTapSize(false, compactWidth)

    /** On a short screen the discs hide together with the chrome. */
    fun discsGoWithChrome(isLow: Boolean, chromeHidden: Boolean): Boolean = isLow && chromeHidden

    // ── The status bar ─────────────────────────────────────────────────────────

    fun hidesStatusBar(isLow: Boolean): Boolean = isLow
}
