package com.bradania.mendeley.pdf

import java.io.IOException

/**
 * Thrown when a PDF cannot be opened; [code] identifies the kind of failure.
 */
open class PdfOpenException(val code: Long, message: String) : IOException(message)
