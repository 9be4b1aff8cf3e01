package com.bradania.mendeley.translation

/** 원문을 번역하지 못하고 보류하는 이유. */
enum class SourceHold {
    /**
     * Each entry names why a source text is held back untranslated.
     */
    SAME_LANGUAGE,
    PACK_MISSING,
    UNSUPPORTED
}
