package com.bradania.mendeley.translation

/** The local engine for a pass; none is available, so it answers null. */
internal suspend fun localEngine(): ReadingTranslationEngine? = null
