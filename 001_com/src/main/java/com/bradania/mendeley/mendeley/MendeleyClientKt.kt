package com.bradania.mendeley.mendeley

/**
 * Client-error statuses that can clear on their own, so they are never treated as
 * permanent failures.
 */
private val CLEARS_ON_ITS_OWN_4XX = setOf(408, 409, 412, 423, 429)

/**
 * True when this is a [MendeleyApiException] with a 4xx status outside
 * [CLEARS_ON_ITS_OWN_4XX] — a rejection that resubmitting cannot change.
 */
fun Throwable.isPermanentMendeleyFailure(): Boolean =
    this is MendeleyApiException &&
        code in 400..499 &&
        code !in CLEARS_ON_ITS_OWN_4XX
