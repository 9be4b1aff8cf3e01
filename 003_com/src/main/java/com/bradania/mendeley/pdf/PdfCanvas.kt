package com.bradania.mendeley.pdf

/** Canvas colour constants. */
object PdfCanvas {
    /** ARGB colour of the area around the pages. */
    const val SURROUND = -659226

    /** ARGB colour of the page background (opaque white). */
    const val PAGE = -1
}
