package com.bradania.zotero.companion

/**
 * List markers shared by the formats that draw lists: letter and roman
 * counters, and the bullet glyphs.
 */
internal object ListNumbers {
    /** Bullet glyphs, one per nesting level in turn. */
    val BULLETS = listOf("•", "◦", "▪")

    /** "a" … "z", then "aa" …; other numbers as digits. */
    fun letters(n: Int): String {
        if (n <= 0) return n.toString()
        // The letter cycles every 26 and repeats once per pass: 27 gives "aa", 28 gives "bb", 53
        // gives "aaa".
        val cycle = 'a' + (n - 1) % 26
        return cycle.toString().repeat((n - 1) / 26 + 1)
    }

    /** Lowercase roman numerals up to 3999; other numbers as digits. */
    fun roman(n: Int): String {
        if (n !in 1..3999) return n.toString()
        val values = intArrayOf(
            1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
        val glyphs = arrayOf(
            "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i")
        val out = StringBuilder()
        var rest = n
        for (i in values.indices) {
            // Subtractive pairs sit between the plain values, so greedy subtraction gives
            // canonical forms: 1994 gives "mcmxciv".
            while (rest >= values[i]) {
                out.append(glyphs[i])
                rest -= values[i]
            }
        }
        return out.toString()
    }
}
