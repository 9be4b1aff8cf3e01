package com.bradania.desktop.reading

/** Cancels the open note on [model]. */
private class ReadingNoteCancelAction(private val model: ReadingSurfaceModel) : () -> Unit {
    override fun invoke() {
        // Only cancels the note; nothing else on the model changes here.
        model.cancelNote()
    }
}
