package com.bradania.desktop.ui

import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.handwriting.HandwritingNotice

/**
 * Reports that handwriting is unavailable to the desktop handwriting singleton.
 */
internal fun noteHandwritingUnavailable(notice: HandwritingNotice) {
    // The notice goes to the shared singleton, so it reaches every caller of DesktopHandwriting,
    // not only this screen.
    DesktopHandwriting.noteUnavailable(notice)
}
