/*
 * Turns list counters into marker text: letters repeat after z, and roman numerals come out
 * lowercase.
 */
package com.bradania.desktop.companion

/** List marker rendering: bullets, letter and roman counters. */
internal object ListNumbers {
	val BULLETS = listOf("\u2022", "\u25E6", "\u25AA")

	/** a..z, then aa, bb, … */
	fun letters(n: Int): String {
		if (n <= 0) return n.toString()
		// For example, 28 gives (27 % 26) = 1, which is 'b', repeated 27 / 26 + 1 = 2 times, so
		// "bb".
		return ('a' + (n - 1) % 26).toString().repeat((n - 1) / 26 + 1)
	}

	fun roman(n: Int): String {
		// Zero, negatives and values above 3999 fall back to plain digits.
		if (n !in 1..3999) return n.toString()
		val values = intArrayOf(1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
		val glyphs = arrayOf("m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i")
		val out = StringBuilder()
		var rest = n
		for (i in values.indices) while (rest >= values[i]) {
			out.append(glyphs[i])
			rest -= values[i]
		}
		return out.toString()
	}
}
