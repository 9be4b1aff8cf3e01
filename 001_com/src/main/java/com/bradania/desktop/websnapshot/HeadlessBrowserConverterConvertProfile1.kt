/*
 * Suspend block that creates a new, uniquely named temporary directory and returns it.
 */
package com.bradania.desktop.websnapshot

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope

internal class HeadlessBrowserConverterConvertProfile1 : suspend (CoroutineScope) -> File {
  /**
   * Each call makes a separate directory, and a creation failure is thrown as IOException.
   */
  override suspend operator fun invoke(scope: CoroutineScope): File =
    Files.createTempDirectory("bradania-web-snapshot-").toFile()
}
