/*
 * Carries the HTTP status of a failed lookup, also shown in its message.
 */
package com.bradania.mendeley.rename

class PaperLookupException(val status: Int) : Exception("lookup failed: HTTP $status")
