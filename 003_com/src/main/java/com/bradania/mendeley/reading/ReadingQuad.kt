/*
 * Pairs a rectangle with the page number it lies on.
 */
package com.bradania.mendeley.reading

data class ReadingQuad(val page: Int, val box: ReadingPdfBox)
