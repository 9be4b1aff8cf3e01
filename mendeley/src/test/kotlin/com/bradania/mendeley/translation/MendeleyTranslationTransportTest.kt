/*
 * Checks that isShare accepts a share file name only for its own document and language, even when
 * one language code begins with another.
 */
package com.bradania.mendeley.translation

import com.bradania.mendeley.core.BradaniaCore
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Which library files belong to a paper's translation share in one target language. */
class MendeleyTranslationTransportTest {
    /**
     * The name is the share prefix, then a dot and a fresh ULID, then the fixed suffix.
     */
    private fun shareName(language: String) =
        "${MendeleyTranslationTransport.sharePrefix("doc1", language)}.${BradaniaCore.ulid()}.bradania-translation.json"

    @Test
    fun aLanguagesShareLeavesOutTheShareOfALongerCodeItPrefixes() {
        val portuguese = shareName("pt")
        val brazilian = shareName("pt-BR")
        assertTrue(MendeleyTranslationTransport.isShare(portuguese, "doc1", "pt"))
        assertTrue(MendeleyTranslationTransport.isShare(brazilian, "doc1", "pt-BR"))
        // A pt-BR share's name begins with the letters "pt", yet it must not be counted as a pt
        // share.
        assertFalse(MendeleyTranslationTransport.isShare(brazilian, "doc1", "pt"))
    }
}
