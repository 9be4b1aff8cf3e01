/*
 * Six highlight colors for find results, each with a light and a dark-page variant; on picks
 * between them.
 */
package com.bradania.desktop.reader

import androidx.compose.ui.graphics.Color

enum class FindTintColor(val light: Color, val dark: Color) {
    RED(Color(0xFFEB423A), Color(0xFFFF7A70)),
    YELLOW(Color(0xFFFACC15), Color(0xFFFFE258)),
    ORANGE(Color(0xFFF99216), Color(0xFFFFB24A)),
    GREEN(Color(0xFF34BE64), Color(0xFF6EE898)),
    BLUE(Color(0xFF00B8C7), Color(0xFF5ADCFA)),
    PINK(Color(0xFFF472B6), Color(0xFFFF9ED2)),
    ;

    fun on(darkPages: Boolean) = if (darkPages) dark else light
    /**
     * BLUE gives the key color.blue.
     */
    val nameKey get() = "color.${name.lowercase()}"
}
