/*
 * Captures a regular file's size and last-modified milliseconds as one comparable value;
 * directories, other non-regular files and unreadable paths give null.
 */
package com.bradania.desktop.companion

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

/** Size and modification time of a regular file on disk. */
data class FileStamp(val size: Long, val modifiedMillis: Long) {
	companion object {
		fun of(file: File): FileStamp? = runCatching {
			val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
			if (attributes.isRegularFile) FileStamp(attributes.size(), attributes.lastModifiedTime().toMillis()) else null
		}.getOrNull()
	}
}
