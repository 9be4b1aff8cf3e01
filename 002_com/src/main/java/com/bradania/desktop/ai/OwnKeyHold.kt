/*
 * Links own-key approval to the pause state of a ReadingTranslationSession. decline records the
 * refusal and pauses the session. release only clears the pause. asked reports whether the current
 * offload is an active own-key provider that still needs approval for a document. follow uses
 * asked to decide whether a pause can be lifted, and then always pumps the session.
 */
package com.bradania.desktop.ai

import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.translation.TranslationOffload

/**
 * What follows from the own-key confirmation next to the translate toggle.
 */
object OwnKeyHold {

    /** Declines the own key for the session and holds its translation. */
    fun decline(session: ReadingTranslationSession) {
        // Declining and pausing go together so no translation is sent while the choice stands.
        session.declineOwnKey()
        // The session stays paused until release clears it; nothing in decline lifts it.
        session.paused = true
    }

    /** Lets the held translation continue. */
    fun release(session: ReadingTranslationSession) {
        // This clears only the pause; the declined own-key choice is left as decline set it.
        session.paused = false
    }

    /** Whether the active own-key provider still needs approval for this document. */
    fun asked(documentKey: String): Boolean {
        // Any offload other than an own-key provider never asks.
        val key = TranslationOffload.current as? TranslationOffload.OwnKey
        // The checks run in order. If the offload is not an own-key provider, the result is false
        // before isActive or needsApproval is read.
        return key != null && key.isActive && key.needsApproval(documentKey)
    }

    /** Releases a hold that nothing asks about any more, then pumps the session. */
    fun follow(session: ReadingTranslationSession, documentKey: String, overview: String) {
        // A hold is lifted only when no active own-key provider still awaits approval for this
        // document, then the session is pumped either way.
        if (session.paused && !asked(documentKey)) release(session)
        session.pump(documentKey, overview)
    }
}
