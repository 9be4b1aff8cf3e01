/*
 * Defines every shortcut action as an enum entry that carries its id, scope, translation key,
 * factory chords and listing hints. It also holds the two rules a rebinding screen can check:
 * clashesWith decides whether two actions may not share a chord, and allows decides whether one
 * chord is acceptable for one action. Entries are built with the chord helpers at the bottom of
 * the file, which wrap Chord.key with modifier flags, and with the shared mouse and plus-alias
 * chords. byId maps an id string back to its entry and gives null for an unknown id.
 */
package com.bradania.desktop.keys

import androidx.compose.ui.input.key.Key

/**
 * The keyboard and mouse shortcut actions, most of them rebindable by the user.
 */
enum class KeyAction(
    val id: String,
    val scope: KeyScope,
    /** The translation key of the action name. */
    val labelKey: String,
    /** The factory chords. */
    val defaults: List<Chord>,
    /** Extra chords that also fire the action. */
    val aliases: List<Chord> = emptyList(),
    /** The wording of the Shortcuts-page row this action shares with others. */
    val rowKey: String = labelKey,
    /** The Shortcuts-page sections this action is listed in. */
    val listedIn: List<KeyScope> = listOf(scope),
    /** The action is bound separately in reading and continuous modes */
    val bothModes: Boolean = false,
    /** Plain letter and digit keys are accepted as shortcuts */
    val plainKeys: Boolean = false,
    /** A fixed control that cannot be rebound */
    val fixed: Boolean = false,
) {
    /**
     * Each entry passes id, scope, label key and defaults by position; other fields use named
     * arguments or the constructor defaults. A plain entry therefore has no aliases, gets its own
     * row, is listed only in its own scope's section, and is rebindable but not with plain keys.
     */
    OPEN_FILE("window.openFile", KeyScope.WINDOW, "companion.shortcuts.openFile", listOf(ctrl(Key.O))),
    /**
     * Both Ctrl+K and Ctrl+L are defaults, so each comes ahead of any alias in factoryChords and
     * allows accepts either for this action.
     */
    SEARCH_LIBRARY("window.searchLibrary", KeyScope.WINDOW, "shortcuts.search", listOf(ctrl(Key.K), ctrl(Key.L))),
    TOGGLE_LIBRARY("window.toggleLibrary", KeyScope.WINDOW, "shortcuts.toggleLibrary", listOf(ctrl(Key.B))),
    OPEN_SETTINGS("window.settings", KeyScope.WINDOW, "shortcuts.settings", listOf(ctrl(Key.Comma))),
    SHOW_SHORTCUTS("window.shortcuts", KeyScope.WINDOW, "shortcuts.help", listOf(plain(Key.F1))),
    CLOSE_PANE("window.closePane", KeyScope.WINDOW, "shortcuts.closePane", listOf(ctrl(Key.W))),
    ADD_PDF("window.addPdf", KeyScope.WINDOW, "library.add.title", listOf(ctrlShift(Key.M))),
    LIBRARY_OPEN("library.open", KeyScope.LIBRARY, "shortcuts.open", listOf(plain(Key.Enter))),
    LIBRARY_OPEN_BESIDE("library.openBeside", KeyScope.LIBRARY, "shortcuts.openBeside", listOf(ctrl(Key.Enter))),
    /**
     * Its scope is WINDOW, so clashesWith reports a clash with every other action, yet the
     * Shortcuts page lists it only in the shelf section.
     */
    TOGGLE_SHELF("window.shelf", KeyScope.WINDOW, "shelf.shortcuts.toggle", listOf(ctrlShift(Key.A)), listedIn = listOf(KeyScope.SHELF)),
    /** Next and previous share one Shortcuts-page row */
    NEXT_PAPER("window.nextPaper", KeyScope.WINDOW, "shelf.shortcuts.next", listOf(ctrl(Key.Tab)), aliases = listOf(ctrl(Key.PageDown)), rowKey = "shelf.shortcuts.cycle", listedIn = listOf(KeyScope.SHELF)),
    PREVIOUS_PAPER("window.previousPaper", KeyScope.WINDOW, "shelf.shortcuts.previous", listOf(ctrlShift(Key.Tab)), aliases = listOf(ctrl(Key.PageUp)), rowKey = "shelf.shortcuts.cycle", listedIn = listOf(KeyScope.SHELF)),
    SHELF_OPEN("shelf.open", KeyScope.SHELF, "shortcuts.open", listOf(plain(Key.Enter))),
    SHELF_OPEN_BESIDE("shelf.openBeside", KeyScope.SHELF, "shortcuts.openBeside", listOf(ctrl(Key.Enter))),
    /**
     * fixed makes allows return false for every chord, including its own Delete and Backspace, so
     * this action cannot be rebound.
     */
    SHELF_CLOSE("shelf.close", KeyScope.SHELF, "shelf.shortcuts.close", listOf(plain(Key.Delete)), aliases = listOf(plain(Key.Backspace)), fixed = true),
    FIND("paper.find", KeyScope.PAPER, "shortcuts.find", listOf(ctrl(Key.F))),
    /** Shown in both views and bound separately */
    GO_TO_PAGE("paper.goToPage", KeyScope.PAPER, "shortcuts.goToPage", listOf(ctrl(Key.G)), listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    /** The mouse side buttons page as well. */
    PAGE_UP("paper.pageUp", KeyScope.PAPER, "keys.action.pageUp", listOf(plain(Key.PageUp), mouseBack), aliases = listOf(Chord.key(Key.Spacebar, shift = true)), rowKey = "shortcuts.pageScroll"),
    /**
     * Plain Spacebar is only an alias here, while READING_PAGE_DOWN lists it among its defaults;
     * either way it ends up in factoryChords.
     */
    PAGE_DOWN("paper.pageDown", KeyScope.PAPER, "keys.action.pageDown", listOf(plain(Key.PageDown), mouseForward), aliases = listOf(plain(Key.Spacebar)), rowKey = "shortcuts.pageScroll"),
    /** Line-by-line scrolling with the arrow keys; fixed and not listed */
    PAGE_LINE_UP("paper.lineUp", KeyScope.PAPER, "keys.action.pageUp", listOf(plain(Key.DirectionUp), plain(Key.DirectionLeft)), listedIn = emptyList(), fixed = true),
    /**
     * listedIn is empty, so neither arrow-key action appears in any Shortcuts-page section; both
     * reuse the page-up and page-down label keys.
     */
    PAGE_LINE_DOWN("paper.lineDown", KeyScope.PAPER, "keys.action.pageDown", listOf(plain(Key.DirectionDown), plain(Key.DirectionRight)), listedIn = emptyList(), fixed = true),
    FIRST_PAGE("paper.firstPage", KeyScope.PAPER, "keys.action.firstPage", listOf(plain(Key.MoveHome)), rowKey = "shortcuts.firstLast"),
    LAST_PAGE("paper.lastPage", KeyScope.PAPER, "keys.action.lastPage", listOf(plain(Key.MoveEnd)), rowKey = "shortcuts.firstLast"),
    COPY("paper.copy", KeyScope.PAPER, "shortcuts.copy", listOf(ctrl(Key.C))),
    COPY_WITH_CITATION("paper.copyWithCitation", KeyScope.PAPER, "reader.copyWithCitation", listOf(ctrlAlt(Key.C))),
    SEND_TO_NOTE("paper.sendToNote", KeyScope.PAPER, "reader.sendToNote", listOf(ctrlShift(Key.N))),
    SIMILAR_PASSAGES("paper.similarPassages", KeyScope.PAPER, "similar.find", listOf(ctrlShift(Key.S))),
    /**
     * plusAliases adds Ctrl and Ctrl+Shift on the = and ; keys, so factoryChords holds five chords
     * here: Ctrl+Plus first, then the four aliases.
     */
    ZOOM_IN("paper.zoomIn", KeyScope.PAPER, "reader.zoom.in", listOf(ctrl(Key.Plus)), aliases = plusAliases, rowKey = "shortcuts.zoom"),
    ZOOM_OUT("paper.zoomOut", KeyScope.PAPER, "reader.zoom.out", listOf(ctrl(Key.Minus)), rowKey = "shortcuts.zoom"),
    FIT_WIDTH("paper.fitWidth", KeyScope.PAPER, "shortcuts.fit", listOf(ctrl(Key.Zero))),
    TOGGLE_MODE("paper.mode", KeyScope.PAPER, "shortcuts.mode", listOf(ctrl(Key.R)), listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    /**
     * This WINDOW action is shown in the paper section; because its scope is WINDOW, clashesWith
     * finds it clashing with every other action.
     */
    DUAL_PANE("window.dualPane", KeyScope.WINDOW, "shortcuts.dualPane", listOf(ctrlShift(Key.D)), listedIn = listOf(KeyScope.PAPER)),
    FIGURE_SLOT("paper.figureSlot", KeyScope.PAPER, "shortcuts.figureSlot", listOf(ctrlShift(Key.F)), listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    /**
     * bothModes makes clashesWith treat this PAPER action as colliding with READING actions as
     * well as with other PAPER ones.
     */
    FIGURE_PREVIOUS("paper.figurePrevious", KeyScope.PAPER, "figureSlot.previous", listOf(alt(Key.PageUp)), rowKey = "shortcuts.figureStep", listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    FIGURE_NEXT("paper.figureNext", KeyScope.PAPER, "figureSlot.next", listOf(alt(Key.PageDown)), rowKey = "shortcuts.figureStep", listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    /**
     * plainKeys lets allows accept an unmodified chord here, provided the chord passes
     * isLetterOrDigit and its key code is not in neverBound.
     */
    HIGHLIGHT("paper.highlight", KeyScope.PAPER, "reader.highlight", listOf(plain(Key.H)), rowKey = "shortcuts.highlight", plainKeys = true),
    UNDERLINE("paper.underline", KeyScope.PAPER, "reader.underline", listOf(plain(Key.U)), rowKey = "shortcuts.highlight", plainKeys = true),
    PEN("paper.pen", KeyScope.PAPER, "reader.tool.pen", listOf(plain(Key.P)), rowKey = "shortcuts.penEraser", plainKeys = true),
    ERASER("paper.eraser", KeyScope.PAPER, "reader.tool.eraser", listOf(plain(Key.E)), rowKey = "shortcuts.penEraser", plainKeys = true),
    UNDO("paper.undo", KeyScope.PAPER, "reader.undo", listOf(ctrl(Key.Z)), rowKey = "shortcuts.undoRedo", listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    REDO("paper.redo", KeyScope.PAPER, "reader.redo", listOf(ctrlShift(Key.Z)), aliases = listOf(ctrl(Key.Y)), rowKey = "shortcuts.undoRedo", listedIn = listOf(KeyScope.PAPER, KeyScope.READING), bothModes = true),
    BOOKMARK("paper.bookmark", KeyScope.PAPER, "shortcuts.bookmark", listOf(ctrl(Key.D))),
    DELETE("paper.delete", KeyScope.PAPER, "shortcuts.delete", listOf(plain(Key.Delete)), aliases = listOf(plain(Key.Backspace)), fixed = true),
    ESCAPE("paper.escape", KeyScope.PAPER, "shortcuts.escape", listOf(plain(Key.Escape)), fixed = true),
    READING_FIND("reading.find", KeyScope.READING, "shortcuts.readingFind", listOf(ctrl(Key.F))),
    /**
     * Ctrl+G is also the default of GO_TO_PAGE, a PAPER action with bothModes that would otherwise
     * clash with this READING action, so the pair is exempted through contextualPair.
     */
    READING_NEXT_MATCH("reading.nextMatch", KeyScope.READING, "reader.find.next", listOf(plain(Key.F3), ctrl(Key.G))),
    READING_PREVIOUS_MATCH("reading.previousMatch", KeyScope.READING, "reader.find.previous", listOf(Chord.key(Key.F3, shift = true), ctrlShift(Key.G))),
    /** The reading view's own text size */
    READING_TEXT_LARGER("reading.textLarger", KeyScope.READING, "keys.action.textLarger",
        listOf(ctrl(Key.Plus)), aliases = plusAliases + ctrl(Key.NumPadAdd),
        rowKey = "shortcuts.textSize"),
    /**
     * The smaller and reset actions each add one NumPad alias, while READING_TEXT_LARGER above
     * takes plusAliases plus Ctrl+NumPadAdd, which puts five aliases after its one default.
     */
    READING_TEXT_SMALLER("reading.textSmaller", KeyScope.READING, "keys.action.textSmaller",
        listOf(ctrl(Key.Minus)), aliases = listOf(ctrl(Key.NumPadSubtract)),
        rowKey = "shortcuts.textSize"),
    READING_TEXT_RESET("reading.textReset", KeyScope.READING, "keys.action.textReset",
        listOf(ctrl(Key.Zero)), aliases = listOf(ctrl(Key.NumPad0)), rowKey = "shortcuts.textSize"),
    READING_COPY("reading.copy", KeyScope.READING, "shortcuts.copy", listOf(ctrl(Key.C))),
    READING_COPY_WITH_PAGE("reading.copyWithPage", KeyScope.READING, "reading.copyWithPage", listOf(ctrlShift(Key.C))),
    READING_COPY_WITH_CITATION("reading.copyWithCitation", KeyScope.READING, "reading.copyWithCitation", listOf(ctrlAlt(Key.C))),
    READING_SEND_TO_NOTE("reading.sendToNote", KeyScope.READING, "reader.sendToNote", listOf(ctrlShift(Key.N))),
    READING_SIMILAR_PASSAGES("reading.similarPassages", KeyScope.READING, "similar.find", listOf(ctrlShift(Key.S))),
    READING_READ_ALOUD("reading.readAloud", KeyScope.READING, "reading.readAloud.start", listOf(ctrlShift(Key.U))),
    /**
     * This action is scoped to PAPER with bothModes but listed only in the reading section, so
     * clashesWith treats it as colliding with every READING action as well as with PAPER ones.
     */
    READING_SPLIT("paper.readingSplit", KeyScope.PAPER, "shortcuts.readingSplit", listOf(ctrlShift(Key.R)), listedIn = listOf(KeyScope.READING), bothModes = true),
    READING_PAGE_UP("reading.pageUp", KeyScope.READING, "keys.action.pageUp", listOf(plain(Key.PageUp), mouseBack), aliases = listOf(Chord.key(Key.Spacebar, shift = true)), rowKey = "shortcuts.pageScroll"),
    READING_PAGE_DOWN("reading.pageDown", KeyScope.READING, "keys.action.pageDown", listOf(plain(Key.PageDown), plain(Key.Spacebar), mouseForward), rowKey = "shortcuts.pageScroll"),
    /**
     * Only Up is bound here, where PAGE_LINE_UP also takes Left; being fixed, neither reading line
     * action accepts any chord in allows.
     */
    READING_LINE_UP("reading.lineUp", KeyScope.READING, "keys.action.pageUp", listOf(plain(Key.DirectionUp)), listedIn = emptyList(), fixed = true),
    READING_LINE_DOWN("reading.lineDown", KeyScope.READING, "keys.action.pageDown", listOf(plain(Key.DirectionDown)), listedIn = emptyList(), fixed = true),
    READING_TOP("reading.top", KeyScope.READING, "keys.action.firstPage", listOf(plain(Key.MoveHome)), rowKey = "shortcuts.firstLast"),
    READING_BOTTOM("reading.bottom", KeyScope.READING, "keys.action.lastPage", listOf(plain(Key.MoveEnd)), rowKey = "shortcuts.firstLast"),
    READING_HIGHLIGHT("reading.highlight", KeyScope.READING, "reader.highlight", listOf(plain(Key.H)), rowKey = "shortcuts.highlight", plainKeys = true),
    READING_UNDERLINE("reading.underline", KeyScope.READING, "reader.underline", listOf(plain(Key.U)), rowKey = "shortcuts.highlight", plainKeys = true),
    READING_PEN("reading.pen", KeyScope.READING, "reader.tool.pen", listOf(plain(Key.P)), rowKey = "shortcuts.penEraser", plainKeys = true),
    READING_ERASER("reading.eraser", KeyScope.READING, "reader.tool.eraser", listOf(plain(Key.E)), rowKey = "shortcuts.penEraser", plainKeys = true),
    READING_BOOKMARK("reading.bookmark", KeyScope.READING, "shortcuts.bookmark", listOf(ctrl(Key.D))),
    READING_DELETE("reading.delete", KeyScope.READING, "shortcuts.delete", listOf(plain(Key.Delete)), aliases = listOf(plain(Key.Backspace)), fixed = true),
    READING_ESCAPE("reading.escape", KeyScope.READING, "shortcuts.escape", listOf(plain(Key.Escape)), fixed = true),
    NOTE_OUTLINE("companion.outline", KeyScope.COMPANION, "outline.shortcuts.toggle", listOf(ctrlShift(Key.O))),
    /** Moves the selected outline item up or down; both share one row */
    OUTLINE_MOVE_UP("companion.outlineMoveUp", KeyScope.COMPANION, "outline.shortcuts.moveUp", listOf(alt(Key.DirectionUp)), rowKey = "outline.shortcuts.move"),
    OUTLINE_MOVE_DOWN("companion.outlineMoveDown", KeyScope.COMPANION, "outline.shortcuts.moveDown", listOf(alt(Key.DirectionDown)), rowKey = "outline.shortcuts.move"),
    /**
     * COMPANION actions clash only with each other and with WINDOW actions, so this plain Enter
     * does not clash with the plain Enter of LIBRARY_OPEN or SHELF_OPEN.
     */
    OUTLINE_OPEN_SOURCE("companion.outlineOpenSource", KeyScope.COMPANION, "outline.shortcuts.openSource", listOf(plain(Key.Enter))),
    ;

    /** Every chord that fires the action factory-side — defaults first, aliases after. */
    val factoryChords: List<Chord> get() = defaults + aliases

    /** Whether rebinding this onto the same chord as [other] should be refused. */
    fun clashesWith(other: KeyAction): Boolean = when {
        // Every branch treats this and other alike, so a.clashesWith(b) always equals
        // b.clashesWith(a); an action never clashes with itself, so keeping its own chord passes.
        other == this -> false
        // This test must come before the scope rules: GO_TO_PAGE (PAPER, bothModes) against
        // READING_NEXT_MATCH (READING) would otherwise reach the last branch and return true.
        // Comparing sets makes the order of the two actions irrelevant.
        setOf(this, other) == contextualPair -> false
        // Two actions in the same scope always clash, for example COPY and FIND in PAPER.
        scope == other.scope -> true
        // Past this point both scopes are local and different, so HIGHLIGHT (PAPER) against
        // READING_HIGHLIGHT (READING) gives false, while UNDO (PAPER, bothModes) against
        // READING_COPY gives true.
        scope == KeyScope.WINDOW || other.scope == KeyScope.WINDOW -> true
        // Two local scopes collide only when an action bound in both modes meets the reading scope.
        else -> (bothModes && other.scope == KeyScope.READING) ||
            (other.bothModes && scope == KeyScope.READING)
    }

    /**
     * Whether [chord] may be bound to this action.
     */
    fun allows(chord: Chord): Boolean = when {
        // This check runs first, so a fixed action refuses even its own factory chords.
        fixed -> false
        // Factory chords pass before the key-code and modifier tests, so a default or alias is
        // accepted even without a modifier, as FIRST_PAGE's unmodified MoveHome is.
        chord in factoryChords -> true
        // Any mouse chord is accepted for an action that is not fixed, and it skips the key-code
        // and modifier checks.
        chord.isMouse -> true
        else -> when {
            // Key codes in neverBound are refused whatever modifiers come with them.
            chord.keyCode in neverBound -> false
            // A chord with neither a command modifier nor a function key is allowed only for
            // plainKeys actions, and only when it is a letter or digit. Plain J passes for
            // HIGHLIGHT but is refused for FIND; any other chord that reaches this point is
            // accepted.
            !chord.hasCommandModifier && !chord.isFunctionKey -> plainKeys && chord.isLetterOrDigit
            else -> true
        }
    }

    /**
     * Lookup values built from the entries, shared by every action.
     */
    companion object {
        /**
         * The call resolves to the private map below, which shares this function's name; an id
         * that no entry carries gives null.
         */
        fun byId(id: String): KeyAction? = byId[id]

        /**
         * associateBy keeps only the last entry for a repeated id, so ids must stay distinct for
         * every action to be found.
         */
        private val byId = entries.associateBy { it.id }

        /** The one pair allowed to share a chord: Ctrl+G jumps to a page and steps to the next match. */
        private val contextualPair: Set<KeyAction> = setOf(GO_TO_PAGE, READING_NEXT_MATCH)

        /** Key codes of Escape, Backspace, Delete, Tab and Enter, which are never bindable. */
        private val neverBound: Set<Int> = setOf(27, 8, 127, 9, 10)
    }
}

/**
 * These builders are private to this file and only set the modifier flags passed to Chord.key;
 * plain passes none.
 */
private fun ctrl(key: Key) = Chord.key(key, ctrl = true)
private fun ctrlShift(key: Key) = Chord.key(key, ctrl = true, shift = true)
private fun plain(key: Key) = Chord.key(key)
private fun alt(key: Key) = Chord.key(key, alt = true)
private fun ctrlAlt(key: Key) = Chord.key(key, ctrl = true, alt = true)
/**
 * These are internal, so other code in the module can reuse the mouse chords that PAGE_UP,
 * PAGE_DOWN and their reading counterparts take as defaults.
 */
internal val mouseBack = Chord.mouse(4)
internal val mouseForward = Chord.mouse(5)

/** Ctrl and Ctrl+Shift chords on the `=` and `;` keys. */
internal val plusAliases = listOf(
    ctrl(Key.Equals), ctrlShift(Key.Equals),
    ctrl(Key.Semicolon), ctrlShift(Key.Semicolon),
)
