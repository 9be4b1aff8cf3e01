package com.bradania.desktop.family

import java.io.File

/**
 * A reference to [DesktopLaTeXFamily.labelsOf]: the page labels read from a file.
 */
internal fun labelsOfAction(family: DesktopLaTeXFamily): suspend (File) -> ((Int) -> String)? =
    family::labelsOf
