/*
 * Turns a page index into its citation text through PageLabels.cite.
 */
package com.bradania.desktop.family

import com.bradania.desktop.reader.PageLabels

internal class LabelCiter(private val labels: PageLabels) : (Int) -> String {
    override operator fun invoke(index: Int): String = labels.cite(index)
}
