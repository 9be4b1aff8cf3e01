/*
 * Checks that the output check for the Japanese target forbids a Hanzi used only in Chinese and
 * allows one that Japanese shares.
 */
package com.bradania.mendeley.translation

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** What the translation job reads from its bundled files: the target catalogue and the Hanzi lists. */
class TranslationFilesTest {

    @Test
    fun theOutputCheckRefusesHanziTheTargetDoesNotUse() {
        // The !! fails the test if the catalogue has no "ja" target.
        val japanese = TranslationTargetLanguage.named("ja")!!
        // 这 is written only in Chinese; 日 belongs to Japanese too.
        assertTrue(TranslationChecks.isForbidden("这".codePointAt(0), japanese, emptySet()))
        assertFalse(TranslationChecks.isForbidden("日".codePointAt(0), japanese, emptySet()))
    }
}
