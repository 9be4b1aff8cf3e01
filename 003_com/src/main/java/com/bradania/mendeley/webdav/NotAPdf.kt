package com.bradania.mendeley.webdav

/**
 * The downloaded file is not a PDF.
 */
class NotAPdf : Exception("not_pdf")
