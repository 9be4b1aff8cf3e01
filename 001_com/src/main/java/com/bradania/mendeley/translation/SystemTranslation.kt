package com.bradania.mendeley.translation

/**
 * Holds the single system provider shared across threads.
 */
object SystemTranslation {
    /** 캐시 키용 모델 식별자. */
    const val CACHE_MODEL_ID = "system"

    // 등록된 시스템 번역 구현. 없으면 null.
    @Volatile
    var provider: SystemTranslationProvider? = null
}
