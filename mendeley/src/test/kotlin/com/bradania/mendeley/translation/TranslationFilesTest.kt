package com.bradania.mendeley.translation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The translation checks read their bundled files: the target catalogue, the Hanzi lists and the language gate. */
class TranslationFilesTest {

    @Test
    fun theOutputCheckRefusesHanziTheTargetDoesNotUse() {
        val japanese = TranslationTargetLanguage.named("ja")!!
        val simplified = TranslationTargetLanguage.named("zh-Hans")!!
        // 这 is written only in Chinese, 們 only in Traditional Chinese; 日 belongs to both.
        assertTrue(TranslationChecks.isForbidden("这".codePointAt(0), japanese, emptySet()))
        assertFalse(TranslationChecks.isForbidden("日".codePointAt(0), japanese, emptySet()))
        assertTrue(TranslationChecks.isForbidden("們".codePointAt(0), simplified, emptySet()))
        assertEquals(TranslationLanguageGate.Status.ON_DEVICE, TranslationLanguageGate.statusOf("ja"))
    }
}
