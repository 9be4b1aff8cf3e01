package com.bradania.desktop.family

/** True while a paper view is open. */
internal fun paperOpenState(): Boolean = DesktopCheckFamily.paperOpen
