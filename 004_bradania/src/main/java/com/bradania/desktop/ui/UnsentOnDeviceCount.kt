package com.bradania.desktop.ui

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.sync.UnsentOnDevice

/** Number of papers for account [id] still unsent on this device ([UnsentOnDevice.papers]). */
fun unsentOnDeviceCount(id: String): Int = UnsentOnDevice.papers(DesktopPlatform.context, id)
