package com.bradania.desktop.reading

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.speech.SapiVoice
import com.bradania.mendeley.reading.ReadAloudVoice

/** The read-aloud voice source: the platform's voice by default, replaceable through [factory]. */
internal object ReadAloudVoices {
    /** The voice source; defaults to [platform]. */
    var factory: () -> ReadAloudVoice? = ::platform

    /** [SapiVoice] on Windows; no voice on other systems. */
    fun platform(): ReadAloudVoice? = when (DesktopPlatform.os) {
        // Any system but Windows gets null, meaning read-aloud has no voice there.
        DesktopPlatform.Os.WINDOWS -> SapiVoice()
        else -> null
    }
}
