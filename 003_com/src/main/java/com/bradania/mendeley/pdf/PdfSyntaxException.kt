package com.bradania.mendeley.pdf

import java.io.IOException

/** The file does not conform to the PDF syntax enough to read safely. */
class PdfSyntaxException(message: String) : IOException(message)
