package com.bradania.desktop.reader

/**
 * What the reader can overlay on a page.
 */
enum class HideOption {
    /** The plugin's markup: highlights, underlines, strikethroughs and annotation notes. */
    MARKUP,

    /** Sticky notes. */
    STICKY,

    /** Ink on the page. */
    INK;

    /**
     * decode(encode(s)) gives back s, except that an empty set encodes to "" and decodes to no
     * options.
     */
    companion object {
        // Option names joined by commas.
        fun encode(options: Set<HideOption>): String = options.joinToString(",") { it.name }

        /**
         * Parses comma-separated option names. Unknown names are dropped; a null string
         * gives every option.
         */
        fun decode(names: String?): Set<HideOption> =
            names?.split(',')?.mapNotNull { name -> entries.find { it.name == name.trim() } }?.toSet()
                ?: entries.toSet()

        /** The option an annotation kind falls under: sticky notes, or markup for anything else. */
        fun of(kind: String): HideOption = if (kind == "sticky_note") STICKY else MARKUP
    }
}
