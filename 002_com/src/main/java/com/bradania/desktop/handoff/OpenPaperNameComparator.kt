/*
 * Orders open papers by file name using case-sensitive String comparison, so "Z.pdf" sorts before
 * "a.pdf".
 */
package com.bradania.desktop.handoff

import com.bradania.desktop.workspace.OpenPaper

class OpenPaperNameComparator : Comparator<OpenPaper> {
    override fun compare(a: OpenPaper, b: OpenPaper): Int = compareValues(a.file.name, b.file.name)
}
