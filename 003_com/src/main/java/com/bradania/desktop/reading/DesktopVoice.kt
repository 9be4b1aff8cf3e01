package com.bradania.desktop.reading

/** A voice the desktop reading view can speak with. */
interface DesktopVoice {
    /** Whether the engine is there at all. */
    val available: Boolean
}
