package com.bradania.desktop.export

import java.io.File

/** Creates the grouped package dir [dir]. Returns true when it was created by this call. */
internal fun makePackageDir(dir: File): Boolean = dir.mkdirs()
