package com.bradania.desktop.reader

import com.bradania.desktop.ui.SplitDirection
import com.bradania.desktop.ui.SplitPreference
import com.bradania.desktop.ui.WindowLayout

/**
 * Grenzen der Lesen-Teilung.
 *
 * Die Teilung bleibt in ihrer Richtung, solange beide Spalten in den
 * Anzeigebereich passen.
 */
object ReadingSplitRule {
    /** Breite ab der Seiten und Analyse nebeneinander bleiben. */
    const val MIN_WIDTH: Float = 560f

    /** Breite ab der die Seiten eine Vorschaubreite bekommen statt der Hälfte. */
    const val RATIO_MIN_WIDTH: Float = 760f

    /** Untergrenze der Seitenspalte. */
    const val PAGES_MIN_WIDTH: Float = 320f

    /** Anteil der Seiten an der Breite ab [RATIO_MIN_WIDTH]. */
    const val DEFAULT_PAGES_SHARE: Float = 0.42f

    /** Minimale Analysespalte. */
    const val COLUMN_MIN_WIDTH: Float = 280f

    /** Minimale Höhe beider Teile im Stapel. */
    const val SIDE_MIN_HEIGHT: Float = 240f

    /** Höhe ab der die untereinander geteilte Ansicht erlaubt ist. */
    const val MIN_HEIGHT: Float = 480f

    fun columnMin(direction: SplitDirection): Float =
        direction.shared(COLUMN_MIN_WIDTH, SIDE_MIN_HEIGHT)

    fun pagesMin(direction: SplitDirection): Float =
        direction.shared(PAGES_MIN_WIDTH, SIDE_MIN_HEIGHT)

    /** Passen beide Spalten für ihre Richtung in den Bereich? */
    fun fits(width: Float, height: Float, direction: SplitDirection): Boolean = when (direction) {
        // Side by side checks the width only; the height plays no part.
        SplitDirection.SIDE_BY_SIDE ->
            width >= MIN_WIDTH

        SplitDirection.STACKED -> {
            height >= MIN_HEIGHT && width >= COLUMN_MIN_WIDTH
        }
    }

    /**
     * Richtung aus Wunsch UND Bereichsmaßen: bleibt der gewünschte Modus
     * nicht lesbar, wechselt die Teilung. Passt keiner, wird der
     * gewünschte stehenbelassen.
     */
    fun direction(preference: SplitPreference, width: Float, height: Float): SplitDirection {
        val wanted = WindowLayout.splitDirection(preference, width, height)
        // Switch only when the wanted direction fails and the other one fits; if neither fits, the
        // wanted direction is kept.
        return if (!fits(width, height, wanted) && fits(width, height, wanted.other)) {
            wanted.other
        } else {
            wanted
        }
    }

    /**
     * Anteil der Analysespalte aus dem Seitenanteil des User-Zustands.
     * Nebeneinander mit dem Standardanteil bekommen die Seiten ab
     * [RATIO_MIN_WIDTH] ihren Anteil (mindestens [PAGES_MIN_WIDTH]), darunter
     * die Hälfte; sonst wird der Anteil auf die Mindestgrößen beider Teile
     * in [direction] begrenzt.
     */
    fun columnFraction(pagesShare: Float, available: Float, direction: SplitDirection): Float {
        // Guards the division in the return below; an empty area gets an even split.
        if (available <= 0f) return 0.5f
        // Exact float comparison: only the untouched default share gets the width-dependent
        // layout, and any other stored share is clamped below.
        if (direction == SplitDirection.SIDE_BY_SIDE && pagesShare == DEFAULT_PAGES_SHARE) {
            // Example: a width of 1000 gives pages 420 and a column fraction of 0.58; at 760,
            // 319.2 is raised to 320, giving about 0.579.
            val pages = if (available >= RATIO_MIN_WIDTH) {
                (available * DEFAULT_PAGES_SHARE).coerceAtLeast(PAGES_MIN_WIDTH)
            } else {
                // Below RATIO_MIN_WIDTH the pages take half, so 600 gives a fraction of 0.5.
                available / 2f
            }
            return 1f - pages / available
        }
        return WindowLayout.clampFraction(
            fraction = 1f - pagesShare,
            available = available,
            minFirst = columnMin(direction),
            minSecond = pagesMin(direction),
        )
    }
}
