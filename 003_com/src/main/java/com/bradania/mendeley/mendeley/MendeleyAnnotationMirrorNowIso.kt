package com.bradania.mendeley.mendeley

import com.bradania.mendeley.util.nowIso

/**
 * The clock the mirror's refresh uses: the current time as an ISO-8601
 * string from [nowIso].
 */
private object MendeleyAnnotationMirrorNowIso : () -> String {
    /**
     * Each call reads the clock again, so every refresh gets a fresh timestamp.
     */
    override fun invoke(): String = nowIso()
}
