/*
 * Suspend block that deletes the whole profile directory tree.
 */
package com.bradania.desktop.websnapshot

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class HeadlessBrowserConverterConvert2(
  private val profile: File,
) : suspend (CoroutineScope) -> Boolean {
  /**
   * A false result means some entry could not be removed.
   */
  override suspend operator fun invoke(scope: CoroutineScope): Boolean = profile.deleteRecursively()
}
