package com.bradania.desktop.reader

/** Reference to [PaperSession.maintain], used when settling anchors. */
internal fun settleAnchorsSummary(session: PaperSession) = session::maintain
