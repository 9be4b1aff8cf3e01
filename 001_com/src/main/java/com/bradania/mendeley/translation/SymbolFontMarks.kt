/*
 * Replaces symbol-font private-use glyphs with visible look-alike marks, so bullets and checkboxes
 * from such fonts still show; shown scans once and maps each character through SHOWN.
 */
package com.bradania.mendeley.translation

/**
 * 기호 글꼴 PUA 글리프를 표시용 문자로 바꿉니다.
 * 의미는 보존 못 하고 "기호였음"만 말하는 근사입니다.
 */
object SymbolFontMarks {
    fun shown(text: String): String {
        // When no character is in U+F000..U+F0FF, the input string itself is returned without
        // copying.
        if (text.none { it.code in 0xF000..0xF0FF }) return text
        return buildString(text.length) {
            // Characters without a SHOWN entry pass through unchanged.
            text.forEach { append(SHOWN[it] ?: it) }
        }
    }

    private val SHOWN: Map<Char, Char> = mapOf(
        '\uF06C' to '●',
        '\uF06D' to '❍',
        '\uF06E' to '■',
        '\uF06F' to '□',
        '\uF070' to '◻',
        '\uF071' to '❑',
        '\uF072' to '❒',
        '\uF075' to '◆',
        '\uF076' to '❖',
        '\uF09F' to '•',
        '\uF0A1' to '○',
        '\uF0A7' to '▪',
        '\uF0A8' to '◻',
        '\uF0D8' to '➢',
        '\uF0E0' to '➔',
        '\uF0E8' to '➔',
        '\uF0F0' to '⇨',
        '\uF0FB' to '✗',
        '\uF0FC' to '✓',
        '\uF0FE' to '☑',
        '\uF0B7' to '•'
    )
}
