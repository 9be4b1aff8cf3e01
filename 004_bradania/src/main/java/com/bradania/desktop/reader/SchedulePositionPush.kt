package com.bradania.desktop.reader

import kotlinx.coroutines.delay

/**
 * Pushes the position after a quiet spell. [pageIndex] is the page that scheduled this push. Skipped when the remote
 * side already agrees on that page, or when the last position has since moved to another page.
 */
internal suspend fun schedulePositionPush(session: PaperSession, pageIndex: Int, backend: PaperSyncBackend) {
    // The wait lets later page changes land first, so only a position that stays put for four
    // seconds gets pushed.
    delay(4_000)
    val agreed = session.agreedRemotePage
    if (agreed != null && pageIndex == agreed) return
    // A null last position never pushes; this compares against the page that scheduled the push,
    // not the latest one.
    if (session.lastPosition?.first == pageIndex) session.pushPosition(backend, pageIndex)
}
