package com.bradania.desktop.companion

import java.io.File

/** Orders files by their lower-cased base name, ignoring the extension. */
class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // Names equal apart from case or extension compare as 0, e.g. "Notes.txt" and "notes.md".
        return compareValues(a.nameWithoutExtension.lowercase(), b.nameWithoutExtension.lowercase())
    }
}
