package com.bradania.desktop.library

import com.bradania.desktop.platform.readBytesShared
import java.io.File

/** Reads a PDF's bytes through the shared-file read. */
internal fun readPdfBytes(file: File): ByteArray = file.readBytesShared()
