package com.bradania.desktop.workspace

import com.bradania.desktop.filesync.LinkedFolderFiles

import java.io.File

/** The path of the picked file under [root]. */
internal fun pickedPathUnder(
    root: String,
    picked: File,
): String = LinkedFolderFiles.pathUnder(root, picked.toPath())
