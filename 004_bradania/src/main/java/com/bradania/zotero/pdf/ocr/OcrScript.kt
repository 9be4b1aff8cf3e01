package com.bradania.zotero.pdf.ocr

/**
 * Writing scripts, each with its ISO 15924 code as [tag].
 */
enum class OcrScript(val tag: String) {
    /**
     * Tag "Latn" is the ISO 15924 code.
     */
    LATIN("Latn"),
    JAPANESE("Jpan"),
    /**
     * Tag "Hani" is the ISO 15924 code for Han characters.
     */
    CHINESE("Hani"),
}
