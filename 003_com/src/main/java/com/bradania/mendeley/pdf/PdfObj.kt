package com.bradania.mendeley.pdf

/**
 * Base of the PDF object model parsed by [PdfLexer]; each object can serialize
 * itself back to PDF syntax.
 */

sealed class PdfObj { abstract fun write(out: java.io.ByteArrayOutputStream) }
