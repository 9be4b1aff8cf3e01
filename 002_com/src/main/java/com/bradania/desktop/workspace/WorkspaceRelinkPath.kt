/*
 * Returns LinkedFolderFiles.pathUnder's path for the picked file, taken under the given root.
 */
package com.bradania.desktop.workspace

import com.bradania.desktop.filesync.LinkedFolderFiles
import java.io.File

private class WorkspaceRelinkPath(
  private val root: String,
  private val picked: File,
) {

  fun relinkPath(): String =
    LinkedFolderFiles.pathUnder(root, picked.toPath())
}
