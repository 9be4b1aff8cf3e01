package com.bradania.desktop.library

/**
 * A failure to add a source to the library, described by [sentence].
 */
class AddSourceFailure(val sentence: String, cause: Throwable? = null) : Exception(sentence, cause)
