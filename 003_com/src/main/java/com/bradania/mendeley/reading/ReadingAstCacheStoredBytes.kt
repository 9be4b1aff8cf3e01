/*
 * Returns a file's bytes, or null when it isn't a regular file or reading fails.
 */
package com.bradania.mendeley.reading

import java.io.File

private fun File.readStoredBytes(): ByteArray? = runCatching { takeIf(File::isFile)?.readBytes() }.getOrNull()
