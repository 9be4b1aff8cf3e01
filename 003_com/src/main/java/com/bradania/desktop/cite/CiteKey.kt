package com.bradania.desktop.cite

/** A cite key in one of three shapes. */
sealed interface CiteKey {
    /** A numeric citation. */
    data class Number(val value: Int) : CiteKey

    /** An author-year citation. */
    data class AuthorYear(val surname: String, val second: String?, val etAl: Boolean, val year: String) : CiteKey

    /** A citation by text label. */
    data class Label(val value: String) : CiteKey
}
