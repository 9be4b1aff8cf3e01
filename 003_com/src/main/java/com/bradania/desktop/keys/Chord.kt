package com.bradania.desktop.keys

import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.nativeKeyLocation
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform

import java.awt.event.KeyEvent

/**
 * A pressed key combination: one main thing (a key, or a side mouse button) plus
 * modifiers.
 */
data class Chord(
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
    /** AWT virtual key code (`KeyEvent.VK_*`); 0 when this is a mouse button. */
    val keyCode: Int = 0,
    val numPad: Boolean = false,
    /** Extra mouse buttons (4 = back, 5 = forward); 0 for keys. */
    val mouseButton: Int = 0,
) {
    /**
     * Mouse chords are recognised by mouseButton alone; keyCode is left at 0 for them.
     */
    val isMouse: Boolean get() = mouseButton != 0

    /** Whether Ctrl (Cmd on macOS) or Alt is held. */
    val hasCommandModifier: Boolean get() = ctrl || alt

    /** A function key (F1…F12 or F13…F24); mouse chords never qualify. */
    val isFunctionKey: Boolean
        get() = !isMouse && (keyCode in 0x70..0x7b || keyCode in 0xF000..0xF00B)

    /** A letter or digit key on the main keyboard (A–Z / 0–9, non-numpad). */
    val isLetterOrDigit: Boolean
        get() = !isMouse && !numPad &&
            (keyCode in 'A'.code..'Z'.code || keyCode in '0'.code..'9'.code)

    /** Split into caps for display ("Ctrl", "Shift", "Space"). */
    fun caps(): List<String> = buildList {
        // Tab keeps the literal "Ctrl" label even on macOS, while every other key shows the
        // platform command cap.
        if (ctrl) add(if (!isMouse && keyCode == KeyEvent.VK_TAB) "Ctrl" else commandCap)
        // macOS calls the Alt key "Option"; same VK code, so the label depends on the platform.
        if (alt) add(if (DesktopPlatform.os == DesktopPlatform.Os.MACOS) "Option" else "Alt")
        if (shift) add("Shift")
        add(
            if (isMouse) Strings.get("keys.cap.mouse", mouseButton)
            else keyName(keyCode, numPad),
        )
    }

    /** Readable, human-facing text ("Ctrl+Shift+Space") — never the persisted encode form. */
    fun text(): String = caps().joinToString("+")

    /**
     * A single-line persistable form, e.g. `csk39`: modifier letters, then `k` (key),
     * `n` (numpad key) or `m` (mouse button), then the code.
     */
    fun encode(): String = buildString {
        // Letters are written in the same c, s, a order the decode regex expects; for example,
        // Ctrl+Shift+Space encodes as "csk32".
        if (ctrl) append('c')
        if (shift) append('s')
        if (alt) append('a')
        if (isMouse) append('m').append(mouseButton) else append(if (numPad) 'n' else 'k').append(keyCode)
    }

    companion object {
        /**
         * Mouse buttons 1–3 are selection/context/middle; 4+ are the extra side buttons a
         * user binds.
         */
        const val FIRST_SIDE_BUTTON = 4

        /**
         * Groups are the three optional modifier letters, the kind, and one to six digits of code.
         */
        private val encoded = Regex("(c?)(s?)(a?)([knm])(\\d{1,6})")

        /**
         * The location check marks numpad keys, so Chord.key and of() build equal chords for the
         * same physical key.
         */
        fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false, alt: Boolean = false) =
            Chord(ctrl, shift, alt, key.nativeKeyCode, key.nativeKeyLocation == KeyEvent.KEY_LOCATION_NUMPAD, 0)

        fun mouse(button: Int, ctrl: Boolean = false, shift: Boolean = false, alt: Boolean = false) =
            Chord(ctrl, shift, alt, 0, false, button)

        /**
         * The ctrl cap spelling: on macOS the Command key is folded into `ctrl`, so it is
         * displayed as Cmd. Only the label differs.
         */
        val commandCap: String get() = if (DesktopPlatform.os == DesktopPlatform.Os.MACOS) "Cmd" else "Ctrl"

        /** Parse a persisted form; null when it isn't one of ours. */
        fun decode(raw: String): Chord? {
            // Surrounding whitespace is tolerated, but the modifier letters must come in c, s, a
            // order, so "sck39" is rejected.
            val m = encoded.matchEntire(raw.trim()) ?: return null
            val (c, s, a, kind, number) = m.destructured
            // A zero code is refused, so "k0" or "m0" never decode; the regex caps digits at six,
            // so the value always fits an Int.
            val value = number.toIntOrNull()?.takeIf { it > 0 } ?: return null
            return if (kind == "m") {
                // Only side buttons can be bound.
                if (value < FIRST_SIDE_BUTTON) return null
                Chord(c.isNotEmpty(), s.isNotEmpty(), a.isNotEmpty(), 0, false, value)
            } else {
                // A modifier-only "key" (Ctrl alone, etc.) is rejected rather than bound.
                val chord = Chord(
                    c.isNotEmpty(), s.isNotEmpty(), a.isNotEmpty(),
                    value, kind == "n", 0,
                )
                // Persisted text can name a modifier code such as VK_SHIFT; decoding it would
                // yield a chord that of() could never produce from a key-down.
                if (chord.keyCode in modifierKeys) null else chord
            }
        }

        /** Build from a key-down, or null when nothing but modifiers is held. */
        fun of(event: ComposeKeyEvent): Chord? {
            if (event.type != KeyEventType.KeyDown) return null
            val code = event.key.nativeKeyCode
            // Code 0 means Compose has no native mapping for the key, which would clash with the 0
            // that marks mouse chords.
            if (code == 0 || code in modifierKeys) return null
            // AltGraph (right-Alt) types symbols and characters, so it is never a valid trigger.
            if (event.awtEventOrNull?.isAltGraphDown == true) return null
            // Cmd (macOS) folds into Ctrl, the same modifier key as Windows Ctrl.
            val ctrl = event.isCtrlPressed || event.isMetaPressed
            // Numpad location is kept so that numpad 1 and the top-row 1 become distinct chords.
            return Chord(ctrl, event.isShiftPressed, event.isAltPressed, code, event.key.nativeKeyLocation == KeyEvent.KEY_LOCATION_NUMPAD, 0)
        }

        /** Build from a mouse press (side buttons only), or null. */
        fun of(event: PointerEvent): Chord? {
            if (event.type != PointerEventType.Press) return null
            // Compose button indices start at 0, so index 3 becomes button 4, the first side
            // button.
            val button = event.button?.let { it.index + 1 } ?: return null
            if (button < FIRST_SIDE_BUTTON) return null
            // A side button pressed while left, right or middle is held is not a chord.
            val down = event.buttons
            // This keeps drag or selection gestures from firing a side-button binding.
            if (down.isPrimaryPressed || down.isSecondaryPressed || down.isTertiaryPressed) return null
            val m = event.keyboardModifiers
            // Meta folds into ctrl here as it does for keys, so Cmd+side button matches a Ctrl
            // binding.
            return Chord(m.isCtrlPressed || m.isMetaPressed, m.isShiftPressed, m.isAltPressed, 0, false, button)
        }

        private val modifierKeys = setOf(
            KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT,
            KeyEvent.VK_ALT_GRAPH, KeyEvent.VK_META,
            KeyEvent.VK_WINDOWS, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_NUM_LOCK,
            KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_CONTEXT_MENU,
        )

        private val names = buildMap {
            putAll(
                mapOf(
                    KeyEvent.VK_ENTER to "Enter", KeyEvent.VK_ESCAPE to "Esc", KeyEvent.VK_SPACE to "Space",
                    KeyEvent.VK_TAB to "Tab", KeyEvent.VK_BACK_SPACE to "Backspace", KeyEvent.VK_DELETE to "Delete",
                    KeyEvent.VK_INSERT to "Insert", KeyEvent.VK_HOME to "Home", KeyEvent.VK_END to "End",
                    KeyEvent.VK_PAGE_UP to "PageUp", KeyEvent.VK_PAGE_DOWN to "PageDown",
                    KeyEvent.VK_UP to "↑", KeyEvent.VK_DOWN to "↓", KeyEvent.VK_LEFT to "←", KeyEvent.VK_RIGHT to "→",
                    KeyEvent.VK_COMMA to ",", KeyEvent.VK_PERIOD to ".", KeyEvent.VK_SLASH to "/", KeyEvent.VK_SEMICOLON to ";",
                    KeyEvent.VK_COLON to ":", KeyEvent.VK_EQUALS to "=", KeyEvent.VK_MINUS to "-", KeyEvent.VK_PLUS to "+",
                    KeyEvent.VK_OPEN_BRACKET to "[", KeyEvent.VK_CLOSE_BRACKET to "]", KeyEvent.VK_BACK_SLASH to "\\",
                    KeyEvent.VK_QUOTE to "'", KeyEvent.VK_BACK_QUOTE to "`", KeyEvent.VK_AT to "@", KeyEvent.VK_CIRCUMFLEX to "^",
                    KeyEvent.VK_ADD to "+", KeyEvent.VK_SUBTRACT to "-", KeyEvent.VK_MULTIPLY to "*",
                    KeyEvent.VK_DIVIDE to "/", KeyEvent.VK_DECIMAL to ".",
                ),
            )
        }

        /**
         * Named entries take priority over KeyEvent.getKeyText, whose wording depends on the JVM
         * locale.
         */
        private fun keyName(code: Int, numPad: Boolean): String {
            val base = when (code) {
                // Letters, digits and numpad digits are named by their code.
                in 'A'.code..'Z'.code, in '0'.code..'9'.code -> code.toChar().toString()
                in KeyEvent.VK_NUMPAD0..KeyEvent.VK_NUMPAD9 -> ('0' + (code - KeyEvent.VK_NUMPAD0)).toString()
                in KeyEvent.VK_F1..KeyEvent.VK_F12 -> "F${code - KeyEvent.VK_F1 + 1}"
                in KeyEvent.VK_F13..KeyEvent.VK_F24 -> "F${code - KeyEvent.VK_F13 + 13}"
                else -> names[code] ?: KeyEvent.getKeyText(code)
            }
            // Numpad keys get a "Num" prefix, so the numpad add key reads "Num +" rather than
            // clashing with the main-row "+".
            return if (numPad) "Num $base" else base
        }
    }
}
