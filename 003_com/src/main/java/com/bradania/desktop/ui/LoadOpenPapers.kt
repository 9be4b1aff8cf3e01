package com.bradania.desktop.ui

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper

/**
 * The papers known to the cross-paper index, each as the [OpenPaper] the index
 * carries for it.
 */
fun loadOpenPapers(): List<OpenPaper> =
    CrossPaperIndex(DesktopPlatform.context)
        .papers()
        .map { it.openPaper }
