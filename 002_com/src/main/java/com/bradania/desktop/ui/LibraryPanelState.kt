/*
 * Holds the library panel's UI state as Compose state: the shown tab, whether the window is
 * compact, whether the paper sits in front of an open panel, and a counter of search-focus
 * requests. The open flag is not held here; it is read from and written to AppPrefs, so it
 * persists. visible combines that flag with isCompact and behindPaper. Only paperOpened, toggle
 * and requestSearch move behindPaper, which lets the panel and the paper take turns in the compact
 * flow. The companion clamps the stored panel width against the window width.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.AppPrefs

/**
 * The collapsible card-library panel's shared state: what it shows and whether it is open.
 * [tab] is the last tab viewed (Library vs Cross-paper search), so reopening the panel returns you
 * to the same tab; [open] is the persisted collapsed/open flag in the app preferences.
 */
@Stable
class LibraryPanelState {
    /** Which tab is shown. Defaulting to [Tab.LIBRARY]; the panel keeps the user on whichever they last used. */
    var tab by mutableStateOf(Tab.LIBRARY)

    /**
     * True once the window is too narrow to show the paper beside the panel; switches the panel to a
     * single-panel flow.
     */
    var isCompact by mutableStateOf(false)

    /**
     * In the compact single-panel flow, which panel is in front: the document (true) or the library
     * panel (false). Opening a paper lands you on the paper, asking for the library puts the library
     * on top. Ignored when wide.
     */
    var behindPaper by mutableStateOf(false)
        /**
         * This can only change through paperOpened, toggle and requestSearch.
         */
        private set

    /** Open or collapsed, from the persisted preference. */
    val open: Boolean get() = AppPrefs.libraryPanelOpen

    /** Whether the library panel occupies the window right now. */
    val visible: Boolean get() = open && !(isCompact && behindPaper)

    /** A paper was opened: in the compact flow the reader wants the paper, not the library on top. */
    fun paperOpened() {
        // This flag only matters in the compact flow. When the layout is wide it stays untouched,
        // so widening the window never leaves it set by a paper opened at that width.
        if (isCompact) behindPaper = true
    }

    /** Toggle the panel. In the compact flow it first brings the library forward rather than closing. */
    fun toggle() {
        // While the paper hides an open panel in the compact flow, the first toggle only brings
        // the library forward. The preference stays unchanged, so the panel is not closed.
        if (isCompact && open && behindPaper) {
            // Example: the layout is compact, the panel is open and the paper is in front, so
            // visible is false. After this line visible is true and the preference is unchanged.
            behindPaper = false
            return
        }
        // Clearing this first means a panel that gets opened is never hidden behind the paper.
        behindPaper = false
        // Writing the inverted preference is the only way toggle opens or closes the panel; open
        // reads the new value back from AppPrefs.
        AppPrefs.updateLibraryPanelOpen(!open)
    }

    /**
     * Surface the panel without a toggle. With the panel closed it opens the panel; with the panel
     * already open it just asks for the library tab's search field to be focused again.
     */
    fun requestSearch() {
        // The preference is written only when the panel is closed, so an open panel is left as it
        // is.
        if (!open) AppPrefs.updateLibraryPanelOpen(true)
        // Clearing this means that in the compact flow the library comes in front of the paper.
        behindPaper = false
        // The search field belongs to the library tab, so a request made while on the cross-paper
        // tab switches back to it.
        tab = Tab.LIBRARY
        // Incrementing changes the value even on a repeat request, so anyone observing it
        // refocuses every time.
        searchRequests += 1
    }

    /**
     * The panel's two modes. [LIBRARY] is the library home surface; [CROSS_PAPER] is the cross-paper
     * search. The library tab is first and the default.
     */
    enum class Tab { LIBRARY, CROSS_PAPER }

    /**
     * A counter bumped each time some surface asks to focus its search input.
     */
    var searchRequests by mutableIntStateOf(0)
        /**
         * Only requestSearch increments it; MainScreen treats the starting value 0 as no request
         * yet.
         */
        private set

    /**
     * These widths are plain floats, and the layout applies the units.
     */
    companion object {
        /** The narrowest panel width. */
        const val MIN_WIDTH = 280f
        /** Hard ceiling on the panel width. */
        const val MAX_WIDTH = 640f

        /** Minimum reading-workspace width the docked layout protects before narrowing the panel. */
        const val MIN_WORKSPACE_WIDTH = 420f

        /**
         * Clamps a requested [width] to the allowed range *and* keeps at least [MIN_WORKSPACE_WIDTH]
         * of [available] free for the document, unless that would push the panel below [MIN_WIDTH].
         */
        fun clampWidth(width: Float, available: Float): Float {
            // Worked example: with available 800 the ceiling is min(640, 380) = 380, raised to 280
            // if lower. With available 600 the ceiling falls to 180, so it becomes 280 and the
            // workspace gets less than 420.
            val ceiling = minOf(MAX_WIDTH, available - MIN_WORKSPACE_WIDTH).coerceAtLeast(MIN_WIDTH)
            // The ceiling is never below MIN_WIDTH, so coerceIn always gets an ordered range and
            // never throws.
            return width.coerceIn(MIN_WIDTH, ceiling)
        }
    }
}
