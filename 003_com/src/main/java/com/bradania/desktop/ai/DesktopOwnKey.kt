package com.bradania.desktop.ai

import com.bradania.desktop.i18n.Strings

import java.text.NumberFormat
import java.util.Locale

/**
 * A token count with the digit grouping of the chosen language ("1 203 416", or "1,203,416",
 * or "1.203.416").
 */
fun tokensText(tokens: Int, locale: Locale = Strings.locale): String =
    NumberFormat.getIntegerInstance(locale).format(tokens)
