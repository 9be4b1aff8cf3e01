package com.bradania.desktop.reader

import com.bradania.mendeley.translation.SentenceLinkPaper

/** Hover the target under the pointer if it can be placed; otherwise clear the hover. */
internal suspend fun DesktopSentenceLink.hoverPointer(find: suspend () -> SentenceLinkPaper.Target?) {
    val t = find()
    // A found target that fails place clears the hover as well, so no hover is ever left on a
    // target that cannot be placed.
    if (t == null) light.hover(null) else if (place(t)) light.hover(t) else light.hover(null)
}
