package com.bradania.desktop.similar

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper

/** Every paper in the cross-paper index of the default profile. */
internal fun allOpenPapers(): List<OpenPaper> =
    CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper }
