package com.bradania.mendeley.export

/**
 * The form a quote takes when it is copied, stored under [KEY] by its [id].
 */
enum class CopyFormat(val id: String) {
    /** Rich text. */
    RICH("rich"),

    /** GFM, with the in-text citation as an `[in-text](link)`. */
    MARKDOWN("markdown"),

    /** LaTeX, with a `\cite[locator]{key}`. */
    LATEX("latex");

    /** Whether this form copies no styling. */
    val isPlainText: Boolean get() = this != RICH

    /** A sample of how a copied quote reads in this form. */
    val example: String get() = when (this) {
        // These samples are shown to users only; the serialisers below produce the real output.
        RICH -> "“…” (Smith, 2024, p. 5)"
        MARKDOWN -> "“…” [(Smith, 2024, p. 5)](https://links.example/q/…)"
        LATEX -> "``…'' \\cite[p.~5]{smith2024word}"
    }

    companion object {
        const val KEY: String = "bradania.copyFormat"

        /**
         * An unknown, null or stale stored id falls back to RICH, so a bad setting never fails to
         * load.
         */
        fun of(id: String?): CopyFormat = entries.firstOrNull { it.id == id } ?: RICH
    }
}
