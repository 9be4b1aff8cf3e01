package com.bradania.mendeley.handwriting

import android.content.Context
import com.bradania.desktop.handwriting.DesktopHandwriting

/**
 * Thin singleton facade over [DesktopHandwriting].
 */
object MlKitHandwritingRecognizer {
    /** True when handwriting recognition is available on this OS. */
    fun isSupported(context: Context): Boolean = DesktopHandwriting.onThisOs

    /**
     * The shared recognizer when it is already ready, else null.
     */
    fun make(context: Context): HandwritingRecognizing? = DesktopHandwriting.recognizerIfReady()

    /** Readies the recognizer; true when one is available. */
    suspend fun ensureModels(context: Context): Boolean = DesktopHandwriting.readyRecognizer() != null
}
