/*
 * Wraps one file as a suspending call that rereads its bytes on every invocation.
 */
package com.bradania.desktop.library

import com.bradania.desktop.platform.readBytesShared

import java.io.File

/** Reads a file's bytes. */
internal class ReadFileBytes(private val file: File) : suspend () -> ByteArray {
    override suspend fun invoke(): ByteArray = file.readBytesShared()
}
