/*
 * An IOException for a document that cannot be read, optionally keeping the underlying cause.
 */
package com.bradania.desktop.companion

import java.io.IOException

class UnreadableDocumentException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
