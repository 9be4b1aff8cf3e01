/*
 * Reads the header of a server ink document: of parses the bytes through InkDocText and takes
 * updatedAt and contentSha1 from the top-level object. The outer class has a private constructor
 * and no members of its own, so it only groups RemoteHeader.
 */
package com.bradania.mendeley.ink

import com.bradania.zotero.ink.InkDocText
import java.time.Instant

/**
 * The Mendeley flavour's part of the device-local ink record: the header of a server ink
 * document (when it was updated and its content fingerprint), which a sync round reports.
 */
class InkDeviceRecord private constructor() {
    /** The header of a server ink document. */
    class RemoteHeader(
        val updatedAt: Instant?,
        val contentSha1: String?,
    ) {
        companion object {
            /**
             * The header of [doc], or null when there is no document or it is not a JSON
             * object; unparseable or empty fields are null.
             */
            fun of(doc: ByteArray?): RemoteHeader? {
                if (doc == null) return null
                // A parse exception and a top-level value that is not a map both give null.
                val root = runCatching { InkDocText.parse(doc) as? Map<*, *> }.getOrNull() ?: return null
                // A missing, non-string or unparseable updatedAt becomes null instead of failing
                // the whole header.
                val updatedAt = (root["updatedAt"] as? String)
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                // An empty fingerprint becomes null so it is never stamped onto an adopted basis.
                val contentSha1 = (root["contentSha1"] as? String)?.takeIf(String::isNotEmpty)
                return RemoteHeader(updatedAt, contentSha1)
            }
        }
    }
}
