package com.bradania.desktop.reading

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.speech.SapiVoice
import com.bradania.mendeley.reading.ReadAloudVoice
import com.bradania.stubs.hosts.EspeakVoice

/** The read-aloud voice source: the platform's voice by default, replaceable through [factory]. */
internal object ReadAloudVoices {
    /** The voice source; defaults to [platform]. */
    var factory: () -> ReadAloudVoice? = ::platform

    /** [SapiVoice] on Windows; elsewhere the espeak-ng stand-in when `bradania.readAloud.voice` asks for it, else no voice. */
    fun platform(): ReadAloudVoice? = when (DesktopPlatform.os) {
        // Any system but Windows gets null, meaning read-aloud has no voice there, unless the setting asks for espeak-ng.
        DesktopPlatform.Os.WINDOWS -> SapiVoice()
        else -> if (System.getProperty("bradania.readAloud.voice") == "espeak-ng") EspeakVoice() else null
    }
}
