package com.bradania.mendeley.translation

import com.bradania.mendeley.observability.Analytics

/** 번역된 선택 텍스트와 그 번역에 쓰인 엔진. */
data class TranslatedSelection(
    val text: String,
    val engine: Analytics.TranslationEngine
)
