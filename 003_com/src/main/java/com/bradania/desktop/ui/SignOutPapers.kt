package com.bradania.desktop.ui

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.sync.UnsentOnDevice

/** The number of papers on this device not yet sent for account [id]. */
internal fun signOutPapers(id: String): Int =
    UnsentOnDevice.papers(DesktopPlatform.context, id)
