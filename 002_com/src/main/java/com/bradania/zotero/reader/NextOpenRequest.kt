package com.bradania.zotero.reader

/**
 * Remembers which paper the next open should accept.
 *
 * @property asked The paper wanted next, [ANY] for any paper, or null for none.
 */
abstract class NextOpenRequest {

    /**
     * Volatile so writes from ask, askNext and drop, which are not synchronized, are seen by take.
     */
    @Volatile
    private var asked: String? = null

    /**
     * Asks for [paper] to be accepted by the next [take].
     */
    fun ask(paper: String) {
        asked = paper
    }

    /**
     * Asks for whichever paper comes next to be accepted by [take].
     */
    fun askNext() {
        asked = ANY
    }

    /**
     * Forgets any request.
     */
    fun drop() {
        asked = null
    }

    /**
     * Consumes the request.
     *
     * @return Whether the request covered [paper].
     */
    @Synchronized
    fun take(paper: String?): Boolean {
        val wanted = asked
        asked = null
        // A request is used up even when it doesn't match, or when paper is null.
        return paper != null && wanted != null && (wanted == ANY || wanted == paper)
    }

    private companion object {
        /** Matches any paper. */
        const val ANY = "*"
    }
}
