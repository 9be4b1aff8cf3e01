package com.bradania.zotero.zotero

/**
 * The terminal-refusal mapping: an HTTP 401/403/413 stops the whole run instead of faulting one file.
 * Every other failure maps to null.
 */
fun Throwable.zoteroRefusal(): ZoteroRefusal? =
    when (this) {
        is ZoteroAuthException -> ZoteroRefusal.AUTH
        is ZoteroForbiddenException -> ZoteroRefusal.FORBIDDEN
        is ZoteroQuotaException -> ZoteroRefusal.QUOTA
        // A missing item or a concurrent write is a per-file fault, not a terminal refusal.
        is ZoteroNotFoundException, is ZoteroConflictException,
        // Throttling, a transient service outage and an undecodable success body are per-file faults too.
        is ZoteroRateLimitedException, is ZoteroServiceUnavailableException,
        is ZoteroDecodingException, -> null

        // A status with no named subtype arrives as the generic exception; map it by its code.
        is ZoteroApiException ->
            when (code) {
                // Same mapping as the named subtypes, so a refusal is recognised however the
                // status arrives.
                401 -> ZoteroRefusal.AUTH
                403 -> ZoteroRefusal.FORBIDDEN
                413 -> ZoteroRefusal.QUOTA
                else -> null
            }

        else -> null
    }

/**
 * True for a failure that cannot fix itself on retry — an HTTP 4xx other than the throttling/validity signals
 * ([408, 409, 412, 423, 429]). 5xx, throttling and non-API errors stay retryable.
 */
val Throwable.isPermanentZoteroFailure: Boolean
    get() {
        // Only an API error carries a status.
        val api = this as? ZoteroApiException ?: return false
        // Named subtypes are matched before the generic code check, so a 409 conflict stays
        // retryable whatever code it carries.
        return when (api) {
            is ZoteroConflictException, is ZoteroRateLimitedException, is ZoteroDecodingException -> false
            is ZoteroAuthException, is ZoteroForbiddenException,
            is ZoteroNotFoundException, is ZoteroQuotaException, -> true
            else -> {
                // Only statuses in 400..499 can be permanent; 5xx falls through as retryable, and
                // so do 408, 409, 412, 423 and 429, which can clear on their own.
                val status = api.code
                status in 400..499 && api.code !in setOf(408, 409, 412, 423, 429)
            }
        }
    }
