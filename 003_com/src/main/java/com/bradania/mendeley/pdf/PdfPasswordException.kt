package com.bradania.mendeley.pdf

/** A password is required, or the one given is incorrect. */
class PdfPasswordException : PdfOpenException(4, "password required or incorrect")
