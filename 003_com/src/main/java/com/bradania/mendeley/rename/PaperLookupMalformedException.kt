/*
 * Reports a lookup response that could not be parsed, optionally wrapping the underlying cause.
 */
package com.bradania.mendeley.rename

class PaperLookupMalformedException(cause: Throwable? = null) :
    Exception("malformed lookup response", cause)
