/*
 * Names the two characters PDFium reports for a line-ending hyphen, one for each text API.
 */
package com.bradania.mendeley.pdf

/**
 * How PDFium marks a hyphen that ends a line before the word goes on: the page text
 * (`FPDFText_GetText`) carries [PAGE_TEXT_CHAR] in its place, the per-character list
 * (`FPDFText_GetUnicode`) reports [CHAR_LIST_CHAR].
 */
object PdfiumHyphen {
    const val PAGE_TEXT_CHAR: Char = '\uFFFE'
    const val CHAR_LIST_CHAR: Char = '\u0002'
}
