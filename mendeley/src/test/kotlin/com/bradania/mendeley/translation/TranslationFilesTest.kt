package com.bradania.mendeley.translation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** What the translation job reads from its bundled files: the target catalogue, the Hanzi lists and the language gate. */
class TranslationFilesTest {

    @Test
    fun theOutputCheckRefusesHanziTheTargetDoesNotUse() {
        val japanese = TranslationTargetLanguage.named("ja")!!
        // 这 is written only in Chinese; 日 belongs to Japanese too.
        assertTrue(TranslationChecks.isForbidden("这".codePointAt(0), japanese, emptySet()))
        assertFalse(TranslationChecks.isForbidden("日".codePointAt(0), japanese, emptySet()))
        assertEquals(TranslationLanguageGate.Status.ON_DEVICE, TranslationLanguageGate.statusOf("ja"))
    }
}
