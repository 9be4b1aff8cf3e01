package com.bradania.desktop.platform

import java.io.File
import java.nio.file.Files

/** Reads the whole file through NIO rather than a `FileInputStream`. */
fun File.readBytesShared(): ByteArray = Files.readAllBytes(toPath())
